/*
 * Callbacks through which the SDK reports that the camera opened, was released or failed to open.
 */
package com.evvivo.camera;

import com.evvivo.common.annotations.internal.ExportedApi;

@ExportedApi
public interface CameraManagerListener {
    void onCameraOpen();

    void onCameraReleased();

    void onCameraOpenFailure();
}
