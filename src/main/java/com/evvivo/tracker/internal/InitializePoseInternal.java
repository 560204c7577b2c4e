package com.evvivo.tracker.internal;

import com.evvivo.common.annotations.internal.NativeAccessible;
import com.evvivo.tracker.InitializationPose;

/**
 * Made by the core for an instant tracker; the core writes its matrices in place.
 */
@NativeAccessible
class InitializePoseInternal implements InitializationPose {
    @NativeAccessible
    private final float[] projectionMatrix = new float[16];
    @NativeAccessible
    private final float[] viewMatrix = new float[16];

    @Override
    public float[] getProjectionMatrix() {
        return projectionMatrix;
    }

    @Override
    public float[] getViewMatrix() {
        return viewMatrix;
    }
}
