package com.evvivo.common.camera.internal;

import com.evvivo.common.annotations.internal.NativeAccessible;

import java.nio.ByteBuffer;

/**
 * Hands the camera's settings and frames to the core. The native object is created in the
 * constructor and released only through destroyNative().
 */
final class AndroidCameraInterface {
    @NativeAccessible
    private long nativePtr;

    AndroidCameraInterface(long sdkPtr) {
        createNative(sdkPtr);
    }

    long getNativePtr() {
        return nativePtr;
    }

    private native void createNative(long sdkPtr);

    native void destroyNative();

    native void setTargetTextureId(int textureId);

    native void updatePreviewSize(int width, int height);

    native void setCameraLandscape(boolean landscape);

    native void updateCameraFieldOfView(float fieldOfView);

    native void setCameraMirrored(boolean mirrored);

    native void setSensorPositioning(boolean backLeft, boolean frontRight);

    native void stopCamera();

    /**
     * The buffers must be direct. U and V share their strides.
     */
    native void updateYUV(ByteBuffer y, ByteBuffer u, ByteBuffer v, int yRowStride, int uRowStride, int uPixelStride);
}
