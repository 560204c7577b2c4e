/*
 * Immutable width and height in pixels, used for requested camera resolutions and resolved output
 * sizes.
 */
package com.evvivo.common.camera;

import com.evvivo.common.annotations.internal.ExportedApi;

@ExportedApi
public class CameraSize {
    private final int width;
    private final int height;

    public CameraSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
