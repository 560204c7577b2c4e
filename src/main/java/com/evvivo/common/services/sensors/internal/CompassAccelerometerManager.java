/*
 * Fallback motion source that combines magnetic-field and accelerometer readings into a rotation
 * matrix on a worker thread, using SensorManager.getRotationMatrix. onStart registers both
 * listeners at the hub's sampling rate and onStop unregisters them. The base class creates the
 * worker before onStart and discards it after onStop. Each listener hands its readings to the
 * worker's filter-backed arrays, and only the magnetic listener reports accuracy changes to the
 * hub.
 */
package com.evvivo.common.services.sensors.internal;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.support.annotation.NonNull;
import android.util.Log;

final class CompassAccelerometerManager extends SensorInstanceManager {
    private static final String TAG = "CompassAccelerometerMng";

    private SensorEventListener magneticListener = new SensorEventListener() {
        // Starts at -1 so the first report with any other value reaches the hub, and repeated
        // values are dropped. The field keeps its value across stop and start because this
        // listener object lives as long as the manager.
        private int lastAccuracy = -1;

        @Override
        public void onSensorChanged(SensorEvent event) {
            // The base class sets worker before onStart registers this listener and clears it only
            // after onStop unregisters it, so null means an event arrived outside that window.
            if (worker != null) {
                ((CompassSensorWorker) worker).updateGeomagnetic(event.values);
            } else {
                Log.w(TAG, "Sensor Worker is not available.");
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            if (accuracy != lastAccuracy) {
                lastAccuracy = accuracy;
                hub.dispatchAccuracyChanged(accuracy);
            }
        }
    };

    private SensorEventListener accelerometerListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (worker != null) {
                ((CompassSensorWorker) worker).updateGravity(event.values);
            } else {
                Log.w(TAG, "Sensor Worker is not available.");
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // empty
        }
    };

    CompassAccelerometerManager(@NonNull Context context, @NonNull MotionSensorHub hub) {
        super(context, hub);
    }

    @Override
    protected SensorEventProcessor createWorker(@NonNull Context context, @NonNull MotionSensorHub hub) {
        return new CompassSensorWorker(context, hub);
    }

    @Override
    protected void onStart() {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        if (sensorManager != null) {
            sensorManager.registerListener(magneticListener, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), hub.sensorMode);
            sensorManager.registerListener(accelerometerListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), hub.sensorMode);
        }
    }

    @Override
    protected void onStop() {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        if (sensorManager != null) {
            sensorManager.unregisterListener(magneticListener);
            sensorManager.unregisterListener(accelerometerListener);
        }
    }

    private static class CompassSensorWorker extends SensorEventProcessor {
        /**
         * Static, so every compass worker passes its readings through this one filter instance.
         */
        private static final LowPassFilter lowPassFilter = new LowPassFilter(25);

        private final float[] inclinationMatrix = new float[16];
        private float[] gravity = new float[3];
        private float[] geomagnetic = new float[3];

        CompassSensorWorker(@NonNull Context context, @NonNull MotionSensorHub hub) {
            super(context, hub);
        }

        @Override
        void computeRotationMatrix() {
            // Fills rotationMatrix (16 floats, so a 4x4 matrix) and inclinationMatrix from the
            // latest gravity and geomagnetic arrays; it runs on the worker thread once per loop
            // pass.
            SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, gravity, geomagnetic);
        }

        void updateGravity(float[] event) {
            lowPassFilter.filter(event, gravity);
        }

        void updateGeomagnetic(float[] event) {
            lowPassFilter.filter(event, geomagnetic);
        }
    }
}
