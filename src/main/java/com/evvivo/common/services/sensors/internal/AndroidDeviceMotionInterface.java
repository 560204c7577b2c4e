/*
 * Java peer of a native device-motion listener: the constructor creates the native object through
 * createNative, orientation and rotation matrices go straight to native methods, accuracy changes
 * are dropped, and destroyNative must be called to free the native object.
 */
package com.evvivo.common.services.sensors.internal;

import com.evvivo.common.annotations.internal.NativeAccessible;
import com.evvivo.common.jni.internal.NativeBinding;

final class AndroidDeviceMotionInterface implements NativeBinding, DeviceMotionListener {
    @NativeAccessible
    private long nativePtr;

    AndroidDeviceMotionInterface() {
        createNative();
    }

    @Override
    public void onAccuracyChanged(int accuracy) {
        // empty
    }

    @Override
    public native void createNative();

    @Override
    public native void destroyNative();

    @Override
    public long getNativePtr() {
        return nativePtr;
    }

    @Override
    public native void onDeviceOrientationChanged(float[] data);

    @Override
    public native void onDeviceRotationChanged(float[] data);
}
