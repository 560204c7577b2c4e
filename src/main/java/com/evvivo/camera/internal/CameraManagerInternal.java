/*
 * Implements CameraManager over whichever Camera2Controller is currently attached. attachCamera
 * takes the controller from a CameraComponent and fires onCameraOpen. detachCamera clears it and
 * fires onCameraReleased. onCameraError only fires onCameraOpenFailure and leaves the field as it
 * is. Every public setter and getter reads the field once and falls back to fixed defaults when it
 * is null.
 */
package com.evvivo.camera.internal;

import com.evvivo.camera.CameraManager;
import com.evvivo.camera.CameraManagerListener;
import com.evvivo.common.camera.CameraSettings;
import com.evvivo.common.camera.internal.Camera2Controller;
import com.evvivo.common.camera.internal.CameraComponent;

/**
 * Reports the camera's events to the listener and passes the settings to the attached camera.
 * Without an attached camera the setters do nothing and the getters answer what a camera that
 * never started would.
 */
public class CameraManagerInternal implements CameraManager {
    /**
     * Volatile so that a listener set on one thread is seen by the thread that fires the events.
     * While it is null, events are dropped.
     */
    private volatile CameraManagerListener listener;
    /**
     * Attached and detached on the camera thread.
     */
    private volatile Camera2Controller camera;

    public void attachCamera(CameraComponent cameraComponent) {
        // The field is set before the listener hears onCameraOpen, so settings queried from inside
        // that callback already reach the new camera.
        camera = cameraComponent.getCameraController();
        if (listener != null) {
            listener.onCameraOpen();
        }
    }

    public void detachCamera() {
        // Cleared before onCameraReleased fires, so queries made from that callback get the
        // no-camera defaults.
        camera = null;
        if (listener != null) {
            listener.onCameraReleased();
        }
    }

    public void onCameraError() {
        if (listener != null) {
            listener.onCameraOpenFailure();
        }
    }

    @Override
    public void setListener(CameraManagerListener listener) {
        this.listener = listener;
    }

    @Override
    public void setTextureId(int textureId) {
        // Reads the volatile field once into a local, because detachCamera may null it on the
        // camera thread between the check and the call. The call then goes to the controller seen
        // at the read.
        Camera2Controller controller = camera;
        if (controller != null) {
            controller.setTargetTextureId(textureId);
        }
    }

    @Override
    public CameraSettings.CameraPosition getCameraPosition() {
        Camera2Controller controller = camera;
        // DEFAULT rather than BACK or FRONT when no camera is attached.
        return controller != null ? controller.getCameraPosition() : CameraSettings.CameraPosition.DEFAULT;
    }

    @Override
    public void setCameraPosition(CameraSettings.CameraPosition cameraPosition) {
        Camera2Controller controller = camera;
        if (controller != null) {
            controller.setCameraPosition(cameraPosition);
        }
    }

    @Override
    public CameraSettings.CameraFocusMode getFocusMode() {
        Camera2Controller controller = camera;
        return controller != null ? controller.getFocusMode() : CameraSettings.CameraFocusMode.OFF;
    }

    @Override
    public void setFocusMode(CameraSettings.CameraFocusMode focusMode) {
        Camera2Controller controller = camera;
        if (controller != null) {
            controller.setFocusMode(focusMode);
        }
    }

    @Override
    public boolean isManualFocusAvailable() {
        Camera2Controller controller = camera;
        return controller != null && controller.isManualFocusAvailable();
    }

    @Override
    public void setManualFocusDistance(float distance) {
        Camera2Controller controller = camera;
        if (controller != null) {
            controller.setManualFocusDistance(distance);
        }
    }

    @Override
    public float getCurrentZoomLevel() {
        Camera2Controller controller = camera;
        // Without a camera, the current zoom reads 0.
        return controller != null ? controller.getZoom() : 0f;
    }

    @Override
    public void setZoomLevel(float zoomLevel) {
        Camera2Controller controller = camera;
        if (controller != null) {
            controller.setZoom(zoomLevel);
        }
    }

    @Override
    public float getMaxZoomLevel() {
        Camera2Controller controller = camera;
        // Without a camera, the maximum zoom reads 1.
        return controller != null ? controller.getMaxZoom() : 1f;
    }

    @Override
    public boolean isCameraFlashLightEnabled() {
        Camera2Controller controller = camera;
        // False both without a camera and when the attached camera's flash is off.
        return controller != null && controller.isFlashOn();
    }

    @Override
    public void enableCameraFlashLight() {
        Camera2Controller controller = camera;
        if (controller != null) {
            controller.setFlashEnabled(true);
        }
    }

    @Override
    public void disableCameraFlashLight() {
        Camera2Controller controller = camera;
        if (controller != null) {
            controller.setFlashEnabled(false);
        }
    }
}
