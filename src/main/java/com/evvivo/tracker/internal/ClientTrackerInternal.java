/*
 * Deprecated client tracker that builds its native counterpart from a file path, a tracking type
 * and extended targets as soon as it is made.
 */
package com.evvivo.tracker.internal;

import android.support.annotation.NonNull;

import com.evvivo.tracker.ClientTracker;

@Deprecated
class ClientTrackerInternal extends BaseTrackerInternal implements ClientTracker {
    private final TrackingType trackingType;
    private final String clientTrackerFile;
    private final String[] extendedTargets;

    ClientTrackerInternal(@NonNull TrackerManagerInternal manager, TrackingType trackingType, String clientTrackerFile, String[] extendedTargets) {
        super(manager);
        this.trackingType = trackingType;
        this.clientTrackerFile = clientTrackerFile;
        this.extendedTargets = extendedTargets;
        // Comes last, because createNative reads the fields assigned above.
        createNative();
    }

    @Override
    public void createNative() {
        // Sends the tracking type as its ordinal, so Tracking_2D is 0 and Tracking_3D is 1.
        nativePtr = createClientTracker(manager.getNativePtr(), trackingType.ordinal(), clientTrackerFile, extendedTargets);
    }

    private native long createClientTracker(long trackerManagerPtr, int trackingType, String clientTrackerFile, String[] extendedTargets);
}
