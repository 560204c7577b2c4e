/*
 * Java side of an instant tracker. Native code reports state changes, tracking start and stop,
 * initialization pose updates and tracked targets through the protected callbacks, and each one is
 * forwarded to the listener with this tracker as the source. Public setters go to the shared
 * tracker manager and pass this tracker along with the value. Point-cloud and screen-picking
 * requests check their arguments first, then post the work to a Handler, so the manager's native
 * query runs later on that handler's thread rather than inside the call.
 */
package com.evvivo.tracker.internal;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.evvivo.common.annotations.internal.NativeAccessible;
import com.evvivo.common.util.Vector2;
import com.evvivo.common.util.Vector3;
import com.evvivo.tracker.InstantTracker;
import com.evvivo.tracker.InstantTrackerListener;
import com.evvivo.tracker.InstantTrackingState;

class InstantTrackerInternal implements InstantTracker {

    @NonNull
    private final InstantTrackerListener listener;

    @NonNull
    private final TrackerManagerInternal manager;

    InstantTrackerInternal(@NonNull TrackerManagerInternal manager, @NonNull InstantTrackerListener listener) {
        this.manager = manager;
        this.listener = listener;
    }

    @NativeAccessible
    protected void changedState(final int state){
        // state is used as an index into InstantTrackingState.values(): 0 maps to the first
        // constant, and a value outside 0 to values().length-1 throws
        // ArrayIndexOutOfBoundsException.
        listener.onStateChanged(this, InstantTrackingState.values()[state]);
    }

    @NativeAccessible
    protected void startedTracking(){
        listener.onTrackingStarted(this);
    }

    @NativeAccessible
    protected void stoppedTracking(){
        listener.onTrackingStopped(this);
    }

    @NativeAccessible
    protected void updateInitialization(InitializePoseInternal initializationPose){
        listener.onInitializationPoseChanged(this, initializationPose);
    }

    @NativeAccessible
    protected void tracked(InstantTargetInternal instantTargetImpl){
        listener.onTracked(this, instantTargetImpl);
    }

    @Override
    public void requestCurrentPointCloud(@Nullable final PointCloudCallback pointCloudCallback) {
        requestCurrentPointCloud(pointCloudCallback, null);
    }

    @Override
    public void requestCurrentPointCloud(@Nullable final PointCloudCallback pointCloudCallback, @Nullable Handler mainThreadHandler) {
        // The null check runs before anything is posted, so a missing callback fails at once on
        // the caller's thread instead of later inside the handler.
        if(pointCloudCallback == null){
            throw new IllegalArgumentException("callback may not be null.");
        }
        // new Handler() binds to the calling thread's Looper, so calling without a handler from a
        // thread that has no Looper throws RuntimeException.
        Handler handler = (mainThreadHandler == null) ? new Handler() : mainThreadHandler;

        handler.post(new Runnable() {
            @Override
            public void run() {
                manager.getPointCloud(pointCloudCallback);
            }
        });
    }

    @Override
    public void requestCurrentPointCloudNativePointer(@Nullable final PointCloudNativeCallback pointCloudNativeCallback) {
        requestCurrentPointCloudNativePointer(pointCloudNativeCallback, null);
    }

    @Override
    public void requestCurrentPointCloudNativePointer(@Nullable final PointCloudNativeCallback pointCloudNativeCallback, @Nullable Handler mainThreadHandler) {
        if(pointCloudNativeCallback == null){
            throw new IllegalArgumentException("callback may not be null.");
        }
        Handler handler = (mainThreadHandler == null) ? new Handler() : mainThreadHandler;

        handler.post(new Runnable() {
            @Override
            public void run() {
                manager.getPointCloudPointer(pointCloudNativeCallback);
            }
        });
    }

    @Override
    public void setDeviceHeightAboveGround(float heightAboveGroundInM) {
        manager.setDeviceHeightAboveGround(this, heightAboveGroundInM);
    }

    @Override
    public void setState(InstantTrackingState state) {
        manager.setState(this, state);
    }

    @Override
    public void setTrackingPlaneOrientation(float headingNorth) {
        manager.setInstantTrackingPlaneOrientation(this, headingNorth);
    }

    @Override
    public void convertScreenCoordinateToPointCloudCoordinate(@Nullable final Vector2<Float> screenCoordinate, @Nullable final ScenePickingCallback scenePickingCallback) {
        convertScreenCoordinateToPointCloudCoordinate(screenCoordinate, scenePickingCallback, null);
    }

    @Override
    public void convertScreenCoordinateToPointCloudCoordinate(@Nullable final Vector2<Float> screenCoordinate, @Nullable final ScenePickingCallback scenePickingCallback, @Nullable Handler mainThreadHandler) {
        // Both arguments are checked up front because the Runnable dereferences them later on the
        // handler's thread, where an exception would not reach the caller.
        if (screenCoordinate == null) {
            throw new IllegalArgumentException("screenCoordinate may not be null.");
        }

        if (scenePickingCallback == null) {
            throw new IllegalArgumentException("callback may not be null.");
        }

        Handler handler = (mainThreadHandler == null) ? new Handler() : mainThreadHandler;

        handler.post(new Runnable() {
            @Override
            public void run() {
                Vector3<Float> result = (Vector3<Float>) manager.convertScreenCoordinateToPointCloudCoordinate(screenCoordinate.x, screenCoordinate.y);
                // The pick counts as successful only when all three components came back non-null;
                // the same vector is handed to the callback either way.
                boolean isSuccessful = (result.x != null && result.y != null && result.z != null);
                // The callback is invoked inside the posted Runnable, so it executes on the
                // handler's thread.
                scenePickingCallback.onCompletion(isSuccessful, result);
            }
        });
    }
}
