package com.evvivo.tracker.internal;

import android.support.annotation.NonNull;

import com.evvivo.common.annotations.internal.NativeAccessible;
import com.evvivo.common.jni.internal.NativeBinding;
import com.evvivo.tracker.Tracker;

/**
 * Base of the deprecated client and cloud trackers. Each registers itself with the core when it
 * is made; destroyTracker() releases its native counterpart.
 */
abstract class BaseTrackerInternal implements Tracker, NativeBinding {

    @NonNull
    protected final TrackerManagerInternal manager;

    @NativeAccessible
    protected long nativePtr;

    BaseTrackerInternal(@NonNull TrackerManagerInternal manager) {
        this.manager = manager;
    }

    void destroyTracker() {
        destroyNative();
    }

    @Override
    public long getNativePtr() {
        return nativePtr;
    }

    @Override
    public native void destroyNative();
}
