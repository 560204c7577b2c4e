package com.evvivo.tracker;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.evvivo.common.annotations.internal.ExportedApi;
import com.evvivo.common.annotations.internal.NativeAccessible;
import com.evvivo.common.util.Vector2;
import com.evvivo.common.util.Vector3;

/**
 * Methods taking a Handler run their work on that handler's thread. Their shorter overloads pass a
 * null handler, which means the calling thread's looper.
 */
@ExportedApi
public interface InstantTracker {

    /**
     * Requests the current sparse 3D point cloud as a Vector3 array.
     * @param pointCloudCallback to access result callback.
     */
    @ExportedApi
    void requestCurrentPointCloud(@Nullable PointCloudCallback pointCloudCallback);

    /**
     * Requests the current sparse 3D point cloud as a Vector3 array.
     * @param pointCloudCallback to access result callback.
     * @param mainThreadHandler to access result callback on a specific thread. If null the request is posted to the calling thread's looper.
     */
    @ExportedApi
    void requestCurrentPointCloud(@Nullable PointCloudCallback pointCloudCallback, @Nullable Handler mainThreadHandler);

    /**
     * Requests the current sparse 3D point cloud as a pointer to the native point cloud structure and the number of points it contains.
     * @param nativePointCloudCallback to access result callback.
     */
    @ExportedApi
    void requestCurrentPointCloudNativePointer(@Nullable PointCloudNativeCallback nativePointCloudCallback);

    /**
     * Requests the current sparse 3D point cloud as a pointer to the native point cloud structure and the number of points it contains.
     * @param nativePointCloudCallback to access result callback.
     * @param mainThreadHandler to access result callback on a specific thread. If null the request is posted to the calling thread's looper.
     */
    @ExportedApi
    void requestCurrentPointCloudNativePointer(@Nullable PointCloudNativeCallback nativePointCloudCallback, @Nullable Handler mainThreadHandler);

    /**
     * Updates the height of the device above the ground in meters.
     * @param heightAboveGroundInM height above the ground in meters.
     */
    @ExportedApi
    void setDeviceHeightAboveGround(float heightAboveGroundInM);

    /**
     * Sets the state of the InstantTracker.
     * @param state the new tracking state.
     */
    @ExportedApi
    void setState(InstantTrackingState state);

    /**
     * Updates the orientation of the tracking plane.
     * @param headingNorth the tracking plane orientation.
     */
    @ExportedApi
    void setTrackingPlaneOrientation(float headingNorth);


    /**
     * Picks the point-cloud coordinate under a screen position. Both arguments must be non-null at
     * runtime despite the annotations, or IllegalArgumentException is thrown.
     */
    @ExportedApi
    void convertScreenCoordinateToPointCloudCoordinate(@Nullable Vector2<Float> screenCoordinate, @Nullable ScenePickingCallback scenePickingCallback);

    /**
     * With a null handler the lookup is posted to the calling thread's looper, so that thread
     * needs a Looper.
     */
    @ExportedApi
    void convertScreenCoordinateToPointCloudCoordinate(@Nullable Vector2<Float> screenCoordinate, @Nullable ScenePickingCallback scenePickingCallback, @Nullable Handler mainThreadHandler);

    @ExportedApi
    @NativeAccessible
    interface PointCloudCallback {
        @ExportedApi
        @NativeAccessible
        void onCompletion(@NonNull Vector3<Float>[] arrayOfVec3fPoints);
    }

    /**
     * Receives raw native data rather than Java objects. The count is the number of points behind
     * the pointer.
     */
    @ExportedApi
    @NativeAccessible
    interface PointCloudNativeCallback {
        @ExportedApi
        @NativeAccessible
        void onCompletion(long nativePointerToPointCloudData, long numberOfPoints);
    }

    @ExportedApi
    @NativeAccessible
    interface ScenePickingCallback {
        /**
         * isSuccessful is false when any component of surfaceCoordinate is null. The coordinate is
         * passed either way.
         */
        @ExportedApi
        void onCompletion(boolean isSuccessful, @NonNull Vector3<Float> surfaceCoordinate);
    }
}
