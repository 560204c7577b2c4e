/*
 * Getter and setter pairs for the live camera's zoom, focus, position and flash, plus queries for
 * what the device offers. CameraManagerInternal forwards its public calls to a Camera2Controller
 * through methods with these signatures.
 */
package com.evvivo.common.camera.internal;

import com.evvivo.common.camera.CameraSettings;

public interface CameraSettingsControl {
    void setZoom(float zoom);

    float getZoom();

    float getMaxZoom();

    void setFocusMode(CameraSettings.CameraFocusMode focusMode);

    CameraSettings.CameraFocusMode getFocusMode();

    String[] getAvailableFocusModes();

    void setCameraPosition(CameraSettings.CameraPosition position);

    CameraSettings.CameraPosition getCameraPosition();

    String[] getAvailableCameraPositions();

    void setFlashEnabled(boolean flashEnabled);

    boolean isFlashOn();

    boolean isManualFocusAvailable();

    void setManualFocusDistance(float manualFocusDistance);

    float getManualFocusDistance();
}
