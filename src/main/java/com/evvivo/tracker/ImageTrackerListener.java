/*
 * Receives an image tracker's events: whether its targets loaded, each target's recognition,
 * tracking and loss, and changes in extended tracking quality given as old and new values.
 */
package com.evvivo.tracker;

import com.evvivo.common.annotations.internal.ExportedApi;

@ExportedApi
public interface ImageTrackerListener {
    void onTargetsLoaded(ImageTracker imageTracker);

    void onErrorLoadingTargets(ImageTracker imageTracker, int errorCode, String errorMessage);

    void onImageRecognized(ImageTracker imageTracker, ImageTarget imageTarget);

    void onImageTracked(ImageTracker imageTracker, ImageTarget imageTarget);

    void onImageLost(ImageTracker imageTracker, ImageTarget imageTarget);

    void onExtendedTrackingQualityChanged(ImageTracker imageTracker, ImageTarget imageTarget, int oldTrackingQuality, int newTrackingQuality);
}
