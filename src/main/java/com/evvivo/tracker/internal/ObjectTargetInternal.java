package com.evvivo.tracker.internal;

import com.evvivo.common.annotations.internal.NativeAccessible;
import com.evvivo.common.util.Vector3;
import com.evvivo.tracker.ObjectTarget;

/**
 * Made by the core when the object is recognized; the core writes its matrices in place until the
 * object is lost.
 */
@NativeAccessible
class ObjectTargetInternal extends PoseInternal implements ObjectTarget {
    private final String name;
    private final Vector3<Float> targetScale = new Vector3<Float>();

    @NativeAccessible
    ObjectTargetInternal(String name, float scaleX, float scaleY, float scaleZ) {
        this.name = name;
        targetScale.x = scaleX;
        targetScale.y = scaleY;
        targetScale.z = scaleZ;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Vector3<Float> getTargetScale() {
        return targetScale;
    }
}
