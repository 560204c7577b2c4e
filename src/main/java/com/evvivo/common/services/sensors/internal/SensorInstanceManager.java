/*
 * Base for the two motion sources: start creates a fresh worker thread, starts it, then lets the
 * subclass register its sensor listeners. stop unregisters them first, then interrupts and joins
 * the worker and drops it. A new worker is needed on every start because a Java thread can be
 * started only once. The worker loop has the subclass compute rotationMatrix, derives an
 * orientation and a rotation matrix from it and pushes both to the hub.
 */
package com.evvivo.common.services.sensors.internal;

import android.content.Context;
import android.opengl.Matrix;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.evvivo.common.camera.internal.CameraUtils;
import com.evvivo.common.rendering.internal.RenderingStatus;

abstract class SensorInstanceManager {
    protected final Context context;
    final MotionSensorHub hub;
    /**
     * Non-null only between start() and stop(); the subclasses' sensor callbacks read it.
     */
    @Nullable
    SensorEventProcessor worker;

    SensorInstanceManager(@NonNull Context context, @NonNull MotionSensorHub hub) {
        this.context = context;
        this.hub = hub;
    }

    /**
     * @return the {@link SensorEventProcessor} for this {@link SensorInstanceManager}.
     */
    protected abstract SensorEventProcessor createWorker(@NonNull Context context, @NonNull MotionSensorHub hub);

    /**
     * Called when the {@link #start()} method starts.
     */
    protected abstract void onStart();

    /**
     * Called when the {@link #stop()} method starts.
     */
    protected abstract void onStop();

    /**
     * Start the motion logic for this {@link SensorInstanceManager}.
     */
    void start() {
        worker = createWorker(context, hub);

        worker.start();

        onStart();
    }

    /**
     * Stop the motion logic for this {@link SensorInstanceManager}.
     */
    void stop() {
        onStop();

        if (worker != null) {
            worker.interrupt();
            try {
                // Blocks until run() returns, so no dispatch happens after stop() finishes.
                worker.join();
            } catch (InterruptedException e) {
                Log.e("SensorInstanceManager", "Stopping the SensorWorker was interrupted.", e);
            }
            worker = null;
        }
    }

    protected static abstract class SensorEventProcessor extends Thread {
        private final Context context;

        private final MotionSensorHub hub;
        float[] rotationMatrix = new float[16];
        private float[] tempMatrix = new float[16];
        private float[] outputMatrix = new float[16];
        private float[] turnedMatrix = new float[16];
        private volatile boolean stopped = false;

        SensorEventProcessor(@NonNull Context context, @NonNull MotionSensorHub hub) {
            super("SensorEventProcessor");

            this.context = context;
            this.hub = hub;
        }

        abstract void computeRotationMatrix();

        @Override
        public void interrupt() {
            super.interrupt();

            // run() never checks the interrupt status, so this volatile flag is what ends the
            // loop.
            this.stopped = true;
        }

        /**
         * Derives the orientation and rotation matrices from rotationMatrix and dispatches them to the hub
         * until the thread is interrupted or rendering is no longer active.
         */
        @SuppressWarnings("ConstantConditions")
        @Override
        public void run() {
            while (!stopped) {
                computeRotationMatrix();

                // Orientation output is rotationMatrix multiplied on the right by a 90 degree turn
                // about the x axis.
                Matrix.setRotateM(tempMatrix, 0, 90, 1, 0, 0);
                Matrix.multiplyMM(outputMatrix, 0, rotationMatrix, 0, tempMatrix, 0);

                hub.dispatchOrientation(outputMatrix);

                Matrix.setRotateM(tempMatrix, 0, 180, 1, 0, 0);
                // Rotation output is a 180 degree x-axis turn applied on the left of
                // rotationMatrix.
                Matrix.multiplyMM(outputMatrix, 0, tempMatrix, 0, rotationMatrix, 0);

                // On devices whose natural orientation is not landscape, the rotation output is
                // further turned by -90 degrees about the z axis.
                if (!CameraUtils.isLandscapeNaturalOrientation(context)) {
                    Matrix.setRotateM(tempMatrix, 0, -90, 0, 0, 1);
                    // multiplyMM gives undefined results when the result overlaps an input, so the
                    // product goes to turnedMatrix and is copied back.
                    Matrix.multiplyMM(turnedMatrix, 0, tempMatrix, 0, outputMatrix, 0);
                    System.arraycopy(turnedMatrix, 0, outputMatrix, 0, 16);
                }

                hub.dispatchRotation(outputMatrix);

                if (!RenderingStatus.INSTANCE.isActive()) {
                    return;
                }
            }
        }

    }
}
