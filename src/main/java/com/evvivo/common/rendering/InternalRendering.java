package com.evvivo.common.rendering;

import com.evvivo.common.annotations.internal.ExportedApi;

/**
 * Implemented by apps that let the SDK render into its own surface view.
 */
@ExportedApi
public interface InternalRendering {
    /**
     * @return the app's own extension, called beside the SDK's, or null for none.
     */
    RenderExtension provideRenderExtension();
}
