/*
 * Motion source used when the device reports a gyroscope. onStart registers one listener on the
 * default rotation-vector sensor at the hub's sampling rate. The worker thread turns the latest
 * vector into a rotation matrix with SensorManager.getRotationMatrixFromVector. Accuracy changes
 * reach the hub only when they differ from the last reported value, and onStop unregisters the
 * listener.
 */
package com.evvivo.common.services.sensors.internal;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.support.annotation.NonNull;
import android.util.Log;

final class RotationVectorManager extends SensorInstanceManager {
    private static final String TAG = "RotationVectorManager";

    private SensorEventListener rotationListener = new SensorEventListener() {
        // The -1 start value lets the first differing report through. Later duplicates are
        // skipped, even across restarts, since the listener lives as long as the manager.
        private int lastAccuracy = -1;

        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            // worker is non-null from just before registration until after unregistration, so the
            // warning covers events delivered outside that span.
            if (worker != null) {
                ((RotationVectorWorker) worker).setRotationVector(sensorEvent.values);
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

    RotationVectorManager(@NonNull Context context, @NonNull MotionSensorHub hub) {
        super(context, hub);
    }

    @Override
    protected SensorEventProcessor createWorker(@NonNull Context context, @NonNull MotionSensorHub hub) {
        return new RotationVectorWorker(context, hub);
    }

    @Override
    protected void onStart() {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        if (sensorManager != null) {
            Sensor rotationVector = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            sensorManager.registerListener(rotationListener, rotationVector, hub.sensorMode);
        }
    }

    @Override
    protected void onStop() {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        if (sensorManager != null) {
            sensorManager.unregisterListener(rotationListener);
        }
    }

    private static class RotationVectorWorker extends SensorEventProcessor {
        /**
         * Holds the latest rotation vector values from the sensor event.
         */
        private volatile float[] rotationVector = new float[16];

        private RotationVectorWorker(@NonNull Context context, @NonNull MotionSensorHub hub) {
            super(context, hub);
        }

        @Override
        void computeRotationMatrix() {
            // The 16-element rotationMatrix receives a 4x4 matrix. Reading the volatile field gets
            // whichever copied vector the sensor callback stored last.
            SensorManager.getRotationMatrixFromVector(rotationMatrix, rotationVector);
        }

        void setRotationVector(float[] rotationVector) {
            // A copy, because the sensor framework reuses the event's array for later events.
            this.rotationVector = rotationVector.clone();
        }
    }
}
