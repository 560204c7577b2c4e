/*
 * Gives the native core Java entry points for one object tracker. Loading results and per-object
 * recognition, tracking and loss events each reach the listener with this tracker as the first
 * argument. Apart from the listener, it holds only the manager.
 */
package com.evvivo.tracker.internal;

import android.support.annotation.NonNull;

import com.evvivo.common.annotations.internal.NativeAccessible;
import com.evvivo.tracker.ObjectTracker;
import com.evvivo.tracker.ObjectTrackerListener;
import com.evvivo.tracker.TargetCollectionResource;

/**
 * Relays native callbacks to the listener, always passing this instance as the tracker.
 */
class ObjectTrackerInternal implements ObjectTracker {

    @NonNull
    private final TrackerManagerInternal manager;

    @NonNull
    private final ObjectTrackerListener listener;

    ObjectTrackerInternal(@NonNull TrackerManagerInternal manager, TargetCollectionResource targetCollectionResource, @NonNull ObjectTrackerListener listener, Object reserved) {
        this.manager = manager;
        this.listener = listener;
    }

    @NativeAccessible
    protected void targetsLoaded() {
        listener.onTargetsLoaded(this);
    }

    @NativeAccessible
    protected void errorLoadingTargets(int errorCode, String errorMessage) {
        listener.onErrorLoadingTargets(this, errorCode, errorMessage);
    }

    /**
     * The core writes the target's matrices in place until objectLost, so a listener that keeps it
     * reads fresh values on later frames.
     */
    @NativeAccessible
    protected void objectRecognized(ObjectTargetInternal target) {
        listener.onObjectRecognized(this, target);
    }

    @NativeAccessible
    protected void objectTracked(ObjectTargetInternal target) {
        listener.onObjectTracked(this, target);
    }

    @NativeAccessible
    protected void objectLost(ObjectTargetInternal target) {
        listener.onObjectLost(this, target);
    }
}
