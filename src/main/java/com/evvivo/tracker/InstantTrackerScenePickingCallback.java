package com.evvivo.tracker;

import com.evvivo.common.annotations.internal.ExportedApi;

/**
 * Used to retrieve the point cloud coordinate under a given screen coordinate from the {@link InstantTracker#convertScreenCoordinateToPointCloudCoordinate(com.evvivo.common.util.Vector2, InstantTracker.ScenePickingCallback)} method.
 *
 * @deprecated Use the enclosing interface {@link InstantTracker.ScenePickingCallback} instead.
 */
@Deprecated
@ExportedApi
public interface InstantTrackerScenePickingCallback extends InstantTracker.ScenePickingCallback {
}
