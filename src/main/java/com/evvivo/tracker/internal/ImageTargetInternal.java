package com.evvivo.tracker.internal;

import com.evvivo.common.annotations.internal.NativeAccessible;
import com.evvivo.common.util.Vector2;
import com.evvivo.tracker.ImageTarget;

/**
 * Made by the core when the image is recognized; the core writes its matrices in place until the
 * image is lost.
 */
@NativeAccessible
class ImageTargetInternal extends PoseInternal implements ImageTarget {
    private final String name;
    private final long uniqueId;
    private final Vector2<Float> targetScale = new Vector2<Float>();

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

    /**
     * Both positions are the translations of the view matrices, so both are in camera space.
     */
    @Override
    public float getDistanceToImageTarget(ImageTarget imageTarget) {
        float[] view = getViewMatrix();
        float[] other = imageTarget.getViewMatrix();
        return length(view[12] - other[12], view[13] - other[13], view[14] - other[14]);
    }

    @Override
    public float getDistanceToTarget() {
        float[] view = getViewMatrix();
        return length(view[12], view[13], view[14]);
    }

    private static float length(float x, float y, float z) {
        return (float) Math.sqrt(x * x + y * y + z * z);
    }
}
