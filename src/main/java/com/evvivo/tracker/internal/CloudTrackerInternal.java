/*
 * Deprecated cloud tracker whose native counterpart is made within the constructor from an API
 * key, a cloud target collection and extended target names.
 */
package com.evvivo.tracker.internal;

import android.support.annotation.NonNull;

import com.evvivo.tracker.CloudTracker;

/**
 * Paused and resumed with the SDK through the tracker manager.
 */
@Deprecated
class CloudTrackerInternal extends BaseTrackerInternal implements CloudTracker {
    private final String apiKey;
    private final String cloudTargetCollection;
    private final String[] extendedTargets;

    CloudTrackerInternal(@NonNull TrackerManagerInternal manager, String apiKey, String cloudTargetCollection, String[] extendedTargets) {
        super(manager);
        this.apiKey = apiKey;
        this.cloudTargetCollection = cloudTargetCollection;
        this.extendedTargets = extendedTargets;
        // Must follow the field assignments, since createNative reads them.
        createNative();
    }

    @Override
    public void createNative() {
        nativePtr = createCloudTracker(manager.getNativePtr(), apiKey, cloudTargetCollection, extendedTargets);
    }

    /**
     * pause and resume act on the native tracker directly and keep no Java state.
     */
    native void pause();

    native void resume();

    private native long createCloudTracker(long trackerManagerPtr, String apiKey, String cloudTargetCollection, String[] extendedTargets);
}
