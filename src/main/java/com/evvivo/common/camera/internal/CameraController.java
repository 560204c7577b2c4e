package com.evvivo.common.camera.internal;

/**
 * The lifecycle of a camera and its native interface.
 */
public interface CameraController {
    /**
     * Returns whether the open was requested; whether it succeeded arrives later through the
     * CameraEventListener.
     */
    boolean startCamera();

    void stopCamera();

    /**
     * @return the address of the camera's native interface.
     */
    long createNativeInterface(long sdkPtr);

    void destroyNative();

    void setTargetTextureId(int textureId);
}
