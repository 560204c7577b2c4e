package com.evvivo.tracker.internal;

import com.evvivo.common.annotations.internal.NativeAccessible;

/**
 * The matrices of a target or pose, column-major 4x4 arrays that the core writes in place.
 */
@NativeAccessible
abstract class PoseInternal {
    @NativeAccessible
    private final float[] projectionMatrix = new float[16];
    @NativeAccessible
    private final float[] viewMatrix = new float[16];

    public float[] getProjectionMatrix() {
        return projectionMatrix;
    }

    public float[] getViewMatrix() {
        return viewMatrix;
    }
}
