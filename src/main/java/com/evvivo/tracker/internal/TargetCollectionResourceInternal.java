/*
 * Lets the native core report, through finishedLoading or errorLoading, whether the collection at
 * the stored path loaded, and passes that outcome straight to the app's callback.
 */
package com.evvivo.tracker.internal;

import android.support.annotation.NonNull;

import com.evvivo.common.annotations.internal.NativeAccessible;
import com.evvivo.tracker.TargetCollectionResource;
import com.evvivo.tracker.TargetCollectionResourceLoadingCallback;

/**
 * Relays the core's loading result to the callback.
 */
class TargetCollectionResourceInternal implements TargetCollectionResource {

    @NonNull
    private final TrackerManagerInternal manager;

    /**
     * Kept exactly as the app gave it.
     */
    private final String path;

    private final TargetCollectionResourceLoadingCallback callback;

    TargetCollectionResourceInternal(@NonNull TrackerManagerInternal manager, String path, TargetCollectionResourceLoadingCallback callback) {
        this.manager = manager;
        this.path = path;
        this.callback = callback;
    }

    @NativeAccessible
    protected void finishedLoading() {
        callback.onFinish();
    }

    @NativeAccessible
    protected void errorLoading(int errorCode, String errorMessage) {
        callback.onError(errorCode, errorMessage);
    }
}
