/*
 * Holds the camera position and resolution chosen before startup, plus fixed focus settings that
 * have no setters.
 */
package com.evvivo.common.startup;

import com.evvivo.common.camera.CameraSettings;

/**
 * Camera settings that apply when the camera first starts.
 */
public class StartupConfiguration {
    private CameraSettings.CameraPosition cameraPosition = CameraSettings.CameraPosition.DEFAULT;
    private CameraSettings.CameraResolution cameraResolution = CameraSettings.CameraResolution.AUTO;
    /**
     * Final with no setter, so the focus mode is always continuous.
     */
    private final CameraSettings.CameraFocusMode cameraFocusMode = CameraSettings.CameraFocusMode.CONTINUOUS;
    /**
     * Always 0, as it is final and has no setter.
     */
    private final float cameraManualFocusDistance = 0f;

    public CameraSettings.CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void setCameraPosition(CameraSettings.CameraPosition cameraPosition) {
        // Stored unchecked, so null replaces the DEFAULT position.
        this.cameraPosition = cameraPosition;
    }

    public CameraSettings.CameraResolution getCameraResolution() {
        return cameraResolution;
    }

    public void setCameraResolution(CameraSettings.CameraResolution cameraResolution) {
        this.cameraResolution = cameraResolution;
    }

    public CameraSettings.CameraFocusMode getCameraFocusMode() {
        return cameraFocusMode;
    }

    public float getCameraManualFocusDistance() {
        return cameraManualFocusDistance;
    }
}
