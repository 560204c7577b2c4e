package com.evvivo.common.camera.internal;

import android.content.Context;

import com.evvivo.NativeStartupConfiguration;
import com.evvivo.common.Service;

/**
 * The "camera" service: the core creates, starts, stops and destroys it, and it drives the
 * Camera2 controller.
 */
public class CameraComponent implements Service {
    private final Camera2Controller cameraController;
    private State state = State.STOPPED;

    public CameraComponent(Context context, CameraEventListener listener, NativeStartupConfiguration configuration, int textureId) {
        cameraController = new Camera2Controller(context, configuration, listener, textureId);
    }

    public Camera2Controller getCameraController() {
        return cameraController;
    }

    @Override
    public long create(long sdkPtr) {
        return cameraController.createNativeInterface(sdkPtr);
    }

    /**
     * The camera reports whether it opened through the CameraEventListener.
     */
    @Override
    public boolean start() {
        state = State.STARTED;
        cameraController.startCamera();
        return true;
    }

    @Override
    public void stop() {
        state = State.STOPPED;
        cameraController.stopCamera();
    }

    @Override
    public void destroy() {
        cameraController.destroyNative();
    }

    @Override
    public boolean isRunning() {
        return state == State.STARTED;
    }
}
