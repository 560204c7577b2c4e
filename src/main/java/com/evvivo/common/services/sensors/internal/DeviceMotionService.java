/*
 * Exposes device-motion data to native code and other listeners through a MotionSensorHub. create
 * builds the hub at game sampling rate and a native interface, registers that interface as the
 * first listener and returns its native pointer; it must run before the other methods. start and
 * stop set the state, drive the hub, hand the registered listeners to it or take them back, then
 * notify the optional MotionStateListener.
 */
package com.evvivo.common.services.sensors.internal;

import android.content.Context;
import android.hardware.SensorManager;

import com.evvivo.common.Service;

import java.util.HashSet;

public class DeviceMotionService implements Service {
    public static final String SERVICE_NAME = "device_motion";
    private final Context context;
    private AndroidDeviceMotionInterface motionInterface;
    private MotionSensorHub sensorHub;
    private Service.State state = Service.State.STOPPED;
    private final MotionStateListener callback;
    /**
     * Listeners kept across stop and start; the hub's own list is refilled from this set on each
     * start.
     */
    private HashSet<DeviceMotionListener> listeners;

    public DeviceMotionService(Context context, MotionStateListener callback) {
        this.callback = callback;
        this.context = context;
    }

    @Override
    public long create(long sdkPtr) {
        sensorHub = new MotionSensorHub(context, SensorManager.SENSOR_DELAY_GAME);
        motionInterface = new AndroidDeviceMotionInterface();

        listeners = new HashSet<>();
        listeners.add(motionInterface);

        return motionInterface.getNativePtr();
    }

    public void addListener(DeviceMotionListener listener) {
        listeners.add(listener);
        // Requires create() first, because both listeners and sensorHub are null before it. A
        // stopped service hands the listener to the hub in start().
        if (isRunning()) {
            sensorHub.addListener(listener);
        }
    }

    @Override
    public boolean start() {
        // Without create() there is no hub, yet the callback still fires and true is returned.
        if (sensorHub != null) {
            // Set the state before passing along the start command
            state = Service.State.STARTED;

            sensorHub.start();

            // On a first start or after stop() the hub's list is empty, so the first addListener
            // here starts the sensors, because the hub is already STARTED.
            for (DeviceMotionListener listener : listeners) {
                sensorHub.addListener(listener);
            }
        }

        if (callback != null) {
            callback.onStart();
        }

        return true;
    }

    public void removeListener(DeviceMotionListener listener) {
        listeners.remove(listener);
        sensorHub.removeListener(listener);
    }

    @Override
    public boolean isRunning() {
        return state.equals(Service.State.STARTED);
    }

    @Override
    public void stop() {
        if (sensorHub != null) {
            // Set the state before passing along the stop command
            state = Service.State.STOPPED;

            // hub.stop() runs first so the hub is no longer STARTED during the removals; otherwise
            // removing the last listener would stop the sensor instance a second time.
            sensorHub.stop();
            for (DeviceMotionListener listener : listeners) {
                sensorHub.removeListener(listener);
            }
        }

        if (callback != null) {
            callback.onStop();
        }
    }

    @Override
    public void destroy() {
        if (sensorHub != null) {
            sensorHub.destroy();
            motionInterface.destroyNative();
        }
    }
}
