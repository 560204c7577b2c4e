/*
 * Wraps a listener so the native core can report target loading and per-image tracking events
 * through the protected relay methods, each of which forwards its arguments unchanged with this
 * tracker put first. The only outward call, stopExtendedTracking, goes to the shared
 * TrackerManagerInternal and is not handled here.
 */
package com.evvivo.tracker.internal;

import android.support.annotation.NonNull;

import com.evvivo.common.annotations.internal.NativeAccessible;
import com.evvivo.tracker.CloudRecognitionService;
import com.evvivo.tracker.ImageTracker;
import com.evvivo.tracker.ImageTrackerConfiguration;
import com.evvivo.tracker.ImageTrackerListener;
import com.evvivo.tracker.TargetCollectionResource;

/**
 * Relays native callbacks to the listener, always passing this instance as the tracker. The
 * targets come from a target collection resource or from a cloud recognition service.
 */
class ImageTrackerInternal implements ImageTracker {

    @NonNull
    private final TrackerManagerInternal manager;

    /**
     * Never null-checked here: every relay dereferences it, so a null listener would make the
     * first native callback throw.
     */
    @NonNull
    private final ImageTrackerListener listener;

    ImageTrackerInternal(@NonNull TrackerManagerInternal manager, TargetCollectionResource targetCollectionResource, @NonNull ImageTrackerListener listener, ImageTrackerConfiguration configuration) {
        this.manager = manager;
        this.listener = listener;
    }

    ImageTrackerInternal(@NonNull TrackerManagerInternal manager, CloudRecognitionService cloudRecognitionService, @NonNull ImageTrackerListener listener, ImageTrackerConfiguration configuration) {
        this.manager = manager;
        this.listener = listener;
    }

    /**
     * Delegated to the manager; this class holds no tracking state of its own to change.
     */
    @Override
    public void stopExtendedTracking() {
        manager.stopExtendedTracking();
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
     * The core writes the target's matrices in place until imageLost, so a listener that keeps it
     * between recognition and loss reads fresh values each frame.
     */
    @NativeAccessible
    protected void imageRecognized(ImageTargetInternal target) {
        listener.onImageRecognized(this, target);
    }

    @NativeAccessible
    protected void imageTracked(ImageTargetInternal target) {
        listener.onImageTracked(this, target);
    }

    @NativeAccessible
    protected void imageLost(ImageTargetInternal target) {
        listener.onImageLost(this, target);
    }

    @NativeAccessible
    protected void extendedTrackingQualityChanged(ImageTargetInternal target, int oldTrackingQuality, int newTrackingQuality) {
        // Both quality codes pass through as received, the old one before the new one.
        listener.onExtendedTrackingQualityChanged(this, target, oldTrackingQuality, newTrackingQuality);
    }
}
