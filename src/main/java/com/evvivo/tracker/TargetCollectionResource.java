package com.evvivo.tracker;

import com.evvivo.common.annotations.internal.ExportedApi;

/**
 * A file of targets, loaded by the core; ImageTrackers and ObjectTrackers track its targets.
 */
@ExportedApi
public interface TargetCollectionResource {
}
