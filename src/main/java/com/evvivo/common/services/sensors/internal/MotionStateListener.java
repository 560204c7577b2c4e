/*
 * Callbacks DeviceMotionService fires after handling start and stop requests.
 */
package com.evvivo.common.services.sensors.internal;

public interface MotionStateListener {
    void onStart();

    void onStop();
}
