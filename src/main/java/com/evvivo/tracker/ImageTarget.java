package com.evvivo.tracker;

import com.evvivo.common.annotations.internal.ExportedApi;
import com.evvivo.common.util.Vector2;

/**
 * One recognized image; the same object is reported from recognition to loss. Matrices are
 * column-major 4x4 arrays, updated in place by the core.
 */
@ExportedApi
public interface ImageTarget {
    String getName();

    long getUniqueId();

    Vector2<Float> getTargetScale();

    float[] getProjectionMatrix();

    float[] getViewMatrix();

    /**
     * @return the distance between both targets' positions, in the view matrices' units.
     */
    float getDistanceToImageTarget(ImageTarget imageTarget);

    /**
     * @return the distance from the camera to the target, in the view matrix's units.
     */
    float getDistanceToTarget();
}
