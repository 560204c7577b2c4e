/*
 * Drives a when-dirty surface view from a timer thread, with each tick asking for one frame; start
 * and stop can each be called more than once without harm.
 */
package com.evvivo.common.rendering.internal;

import com.evvivo.common.rendering.RenderSurfaceView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Requests a render of the surface view at a fixed rate between start() and stop().
 */
public class RenderLoop {
    private final RenderSurfaceView surfaceView;
    private final long periodInMilliseconds;
    private Timer timer;

    public RenderLoop(RenderSurfaceView surfaceView, int framesPerSecond) {
        this.surfaceView = surfaceView;
        // Integer division: 30 fps gives 33 ms, about 30.3 frames a second, and zero frames per
        // second throws ArithmeticException.
        this.periodInMilliseconds = 1000 / framesPerSecond;
    }

    public void start() {
        if (timer == null) {
            timer = new Timer("RenderLoop");
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    surfaceView.requestRender();
                }
            }, 0, periodInMilliseconds);
        }
    }

    public void stop() {
        if (timer != null) {
            timer.cancel();
            // A cancelled Timer cannot be scheduled again, so it is dropped here and start()
            // builds a new one.
            timer = null;
        }
    }
}
