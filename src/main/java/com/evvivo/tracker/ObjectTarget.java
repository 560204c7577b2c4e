package com.evvivo.tracker;

import com.evvivo.common.annotations.internal.ExportedApi;
import com.evvivo.common.util.Vector3;

/**
 * Matrices are column-major 4x4 arrays, updated in place by the core.
 */
@ExportedApi
public interface ObjectTarget {
    String getName();

    Vector3<Float> getTargetScale();

    float[] getProjectionMatrix();

    float[] getViewMatrix();
}
