package com.evvivo.tracker;

import com.evvivo.common.annotations.internal.ExportedApi;

/**
 * Matrices are column-major 4x4 arrays, updated in place by the core.
 */
@ExportedApi
public interface InitializationPose {
    float[] getProjectionMatrix();

    float[] getViewMatrix();
}
