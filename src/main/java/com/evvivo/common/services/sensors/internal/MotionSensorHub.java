package com.evvivo.common.services.sensors.internal;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Dispatches sensor data to multiple listeners, if started.
 * In case no listener is available the sensor processing won't be started.
 * Delegates the start and stop of the actual sensor implementation logic to the manager chosen in the constructor.
 */
final class MotionSensorHub {
    private final List<DeviceMotionListener> listeners = new CopyOnWriteArrayList<>();
    // Sampling rate used when registering the sensor listeners.
    final int sensorMode;
    private final SensorInstanceManager sensorInstance;
    private LifecycleState state = LifecycleState.INITIALIZED;

    /**
     * A reported gyroscope selects the rotation vector sensor. Otherwise the hub falls back to
     * magnetometer plus accelerometer.
     */
    MotionSensorHub(@NonNull Context context, int sensorMode) {
        this.sensorMode = sensorMode;

        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE)) {
            this.sensorInstance = new RotationVectorManager(context, this);
        } else {
            this.sensorInstance = new CompassAccelerometerManager(context, this);
        }
    }

    /**
     * Sensors run only while the state is STARTED and at least one listener exists. With no
     * listeners yet, addListener starts them later.
     */
    void start() {
        state = LifecycleState.STARTED;

        if (!listeners.isEmpty()) {
            sensorInstance.start();
        }
    }

    /**
     * This mirrors start(). The sensor instance is told to stop only when listeners exist.
     */
    void stop() {
        state = LifecycleState.STOPPED;

        if (!listeners.isEmpty()) {
            sensorInstance.stop();
        }
    }

    /**
     * This only clears the listeners. It does not stop the sensor instance.
     */
    void destroy() {
        state = LifecycleState.DESTROYED;

        listeners.clear();
    }

    /**
     * The emptiness check happens before the add, so only the first listener added in STARTED
     * starts the sensors. The list does not reject duplicates.
     */
    void addListener(@NonNull DeviceMotionListener listener) {
        if (listeners.isEmpty() && state == LifecycleState.STARTED) {
            sensorInstance.start();
        }

        listeners.add(listener);
    }

    void removeListener(@NonNull DeviceMotionListener listener) {
        // List.remove drops only the first equal entry, so a listener added twice stays registered
        // once. Sensors stop when the last listener leaves in STARTED.
        listeners.remove(listener);

        if (listeners.isEmpty() && state == LifecycleState.STARTED) {
            sensorInstance.stop();
        }
    }

    /**
     * This is called from the worker thread. Every listener gets the same array, and it is
     * overwritten on the next pass.
     */
    void dispatchOrientation(float[] rotationMatrix) {
        for (DeviceMotionListener listener : listeners) {
            listener.onDeviceOrientationChanged(rotationMatrix);
        }
    }

    void dispatchRotation(float[] rotationMatrix) {
        for (DeviceMotionListener listener : listeners) {
            listener.onDeviceRotationChanged(rotationMatrix);
        }
    }

    void dispatchAccuracyChanged(int accuracy) {
        for (DeviceMotionListener listener : listeners) {
            listener.onAccuracyChanged(accuracy);
        }
    }

    /**
     * Defines the state of the {@link MotionSensorHub}.
     */
    private enum LifecycleState {
        /**
         * Default state after creating a {@link MotionSensorHub}. Won't process any sensor events, no listeners are available.
         */
        INITIALIZED,
        /**
         * State after calling {@link MotionSensorHub#start()}.
         * <p>
         * Only in the {@link #STARTED} state the internal logic can start the sensor event processing.
         * The actual sensor event processing only starts if at least one {@link DeviceMotionListener} listener is available.
         */
        STARTED,
        /**
         * State after calling {@link MotionSensorHub#stop()}.
         * <p />
         * The sensor event processing is deactivated even if listeners are available.
         */
        STOPPED,
        /**
         * State after calling {@link MotionSensorHub#destroy()}.
         */
        DESTROYED
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface SensorMarker {
    }
}
