package com.evvivo.tracker.internal;

import com.evvivo.common.annotations.internal.NativeAccessible;
import com.evvivo.common.util.Vector2;
import com.evvivo.tracker.ImageTarget;

/**
 * Made by the core when the image is recognized; the core writes its matrices in place until the
 * image is lost.
 */
@NativeAccessible
class ImageTargetInternal implements ImageTarget {
    private final String name;
    private final long uniqueId;
    private final Vector2<Float> targetScale = new Vector2<Float>();
    @NativeAccessible
    private final float[] projectionMatrix = new float[16];
    @NativeAccessible
    private final float[] viewMatrix = new float[16];

    @NativeAccessible
    ImageTargetInternal(String name, long uniqueId, float scaleX, float scaleY) {
        this.name = name;
        this.uniqueId = uniqueId;
        targetScale.x = scaleX;
        targetScale.y = scaleY;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public long getUniqueId() {
        return uniqueId;
    }

    @Override
    public Vector2<Float> getTargetScale() {
        return targetScale;
    }

    @Override
    public float[] getProjectionMatrix() {
        return projectionMatrix;
    }

    @Override
    public float[] getViewMatrix() {
        return viewMatrix;
    }

    /**
     * Both positions are the translations of the view matrices, so both are in camera space.
     */
    @Override
    public float getDistanceToImageTarget(ImageTarget imageTarget) {
        float[] other = imageTarget.getViewMatrix();
        return length(viewMatrix[12] - other[12], viewMatrix[13] - other[13], viewMatrix[14] - other[14]);
    }

    @Override
    public float getDistanceToTarget() {
        return length(viewMatrix[12], viewMatrix[13], viewMatrix[14]);
    }

    private static float length(float x, float y, float z) {
        return (float) Math.sqrt(x * x + y * y + z * z);
    }
}
