/*
 * Receives an instant tracker's state changes, initialization pose updates, tracking start and
 * stop, and each tracked target.
 */
package com.evvivo.tracker;

import com.evvivo.common.annotations.internal.ExportedApi;

@ExportedApi
public interface InstantTrackerListener {
    void onStateChanged(InstantTracker instantTracker, InstantTrackingState instantTrackingState);

    void onInitializationPoseChanged(InstantTracker instantTracker, InitializationPose initializationPose);

    void onTrackingStarted(InstantTracker instantTracker);

    void onTracked(InstantTracker instantTracker, InstantTarget instantTarget);

    void onTrackingStopped(InstantTracker instantTracker);
}
