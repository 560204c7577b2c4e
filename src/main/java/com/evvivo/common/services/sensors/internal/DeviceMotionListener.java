/*
 * Receives sensor accuracy changes and device orientation and rotation matrices as float arrays.
 */
package com.evvivo.common.services.sensors.internal;

public interface DeviceMotionListener {
    void onAccuracyChanged(int accuracy);

    void onDeviceOrientationChanged(float[] orientationMatrix);

    void onDeviceRotationChanged(float[] rotationMatrix);
}
