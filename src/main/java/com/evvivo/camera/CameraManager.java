package com.evvivo.camera;

import com.evvivo.common.annotations.internal.ExportedApi;
import com.evvivo.common.camera.CameraSettings;

/**
 * Controls the open camera. Settings apply to the camera that is open at the time of the call.
 */
@ExportedApi
public interface CameraManager {
    void setListener(CameraManagerListener listener);

    void setTextureId(int textureId);

    CameraSettings.CameraPosition getCameraPosition();

    void setCameraPosition(CameraSettings.CameraPosition cameraPosition);

    CameraSettings.CameraFocusMode getFocusMode();

    void setFocusMode(CameraSettings.CameraFocusMode focusMode);

    boolean isManualFocusAvailable();

    void setManualFocusDistance(float distance);

    float getCurrentZoomLevel();

    void setZoomLevel(float zoomLevel);

    float getMaxZoomLevel();

    boolean isCameraFlashLightEnabled();

    void enableCameraFlashLight();

    void disableCameraFlashLight();
}
