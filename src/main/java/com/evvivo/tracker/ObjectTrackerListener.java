/*
 * Receives an object tracker's events: whether its targets loaded, and each object's recognition,
 * tracking and loss.
 */
package com.evvivo.tracker;

import com.evvivo.common.annotations.internal.ExportedApi;

@ExportedApi
public interface ObjectTrackerListener {
    void onTargetsLoaded(ObjectTracker objectTracker);

    void onErrorLoadingTargets(ObjectTracker objectTracker, int errorCode, String errorMessage);

    void onObjectRecognized(ObjectTracker objectTracker, ObjectTarget objectTarget);

    void onObjectTracked(ObjectTracker objectTracker, ObjectTarget objectTarget);

    void onObjectLost(ObjectTracker objectTracker, ObjectTarget objectTarget);
}
