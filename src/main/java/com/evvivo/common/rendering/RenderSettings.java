package com.evvivo.common.rendering;

import com.evvivo.common.annotations.internal.ExportedApi;

@ExportedApi
public final class RenderSettings {

    private RenderSettings() {
    }

    /**
     * Crosses to native code as its ordinal.
     */
    @ExportedApi
    public enum RenderingAPI {
        OPENGL_ES_2
    }
}
