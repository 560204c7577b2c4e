package com.evvivo.rendering;

import com.evvivo.common.annotations.internal.ExportedApi;
import com.evvivo.common.rendering.RenderExtension;

/**
 * Implemented by apps that render themselves; they drive the SDK through the extension they get.
 */
@ExportedApi
public interface ExternalRendering {
    void onRenderExtensionCreated(RenderExtension renderExtension);
}
