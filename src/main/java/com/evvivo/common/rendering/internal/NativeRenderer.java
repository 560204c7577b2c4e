package com.evvivo.common.rendering.internal;

import com.evvivo.common.annotations.internal.NativeAccessible;
import com.evvivo.common.orientation.internal.OrientationObserver;

/**
 * Java side of the core's renderer, whose address the core hands out. release() frees it.
 */
public class NativeRenderer implements OrientationObserver {
    @NativeAccessible
    private long nativePtr;

    public NativeRenderer(long nativePtr) {
        this.nativePtr = nativePtr;
    }

    public native void setRenderingAPI(int renderingAPI);

    public native void release();

    native void onSurfaceCreated();

    native void onSurfaceChanged(int width, int height);

    native void onDrawFrame();

    /**
     * Runs one step of the tracking engine.
     */
    native void onUpdate();

    native void onResume();

    native void onPause();

    @Override
    public native void onViewportChanged(int rotation);
}
