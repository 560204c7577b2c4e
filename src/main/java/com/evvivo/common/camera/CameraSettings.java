/*
 * Holds the camera enums shared by the public API and the camera internals. The private
 * constructor keeps it from being instantiated.
 */
package com.evvivo.common.camera;

import com.evvivo.common.annotations.internal.ExportedApi;

@ExportedApi
public final class CameraSettings {

    private CameraSettings() {
    }

    @ExportedApi
    public enum CameraPosition {
        DEFAULT,
        BACK,
        FRONT
    }

    @ExportedApi
    public enum CameraFocusMode {
        CONTINUOUS,
        ONCE,
        OFF
    }

    @ExportedApi
    public enum CameraResolution {
        AUTO,
        SD_640x480,
        HD_1280x720,
        FULL_HD_1920x1080
    }
}
