package com.evvivo.common.annotations.internal;

/**
 * Marks types and members that are part of the SDK's public surface.
 */
public @interface ExportedApi {
}
