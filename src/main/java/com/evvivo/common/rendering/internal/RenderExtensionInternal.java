/*
 * Combines the core's native renderer with an optional app extension, and keeps RenderingStatus in
 * step with surface creation, resume and pause. The native renderer always gets each callback
 * before the app extension, so anything the app draws in onDrawFrame comes after the core's frame.
 * By default every onDrawFrame runs the update step first. After useSeparatedRenderAndLogicUpdates
 * the draw path skips that step for good, since nothing in this class sets the flag back.
 */
package com.evvivo.common.rendering.internal;

import android.content.Context;
import android.opengl.GLSurfaceView;

import com.evvivo.common.rendering.RenderExtension;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Forwards the render calls to the core's renderer, then to the app's own extension when one was
 * given. It is also the renderer of the internal surface view.
 */
public class RenderExtensionInternal implements RenderExtension, GLSurfaceView.Renderer {
    private final NativeRenderer nativeRenderer;
    private final RenderExtension appExtension;
    private boolean separatedRenderAndLogicUpdates = false;

    public RenderExtensionInternal(NativeRenderer nativeRenderer, RenderExtension appExtension, Context context, boolean externalRendering) {
        this.nativeRenderer = nativeRenderer;
        this.appExtension = appExtension;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Marks rendering active as soon as a GL surface exists, so the device motion loop that
        // checks RenderingStatus can run before any onResume call.
        RenderingStatus.INSTANCE.setActive(true);
        nativeRenderer.onSurfaceCreated();
        if (appExtension != null) {
            appExtension.onSurfaceCreated(gl, config);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        nativeRenderer.onSurfaceChanged(width, height);
        if (appExtension != null) {
            appExtension.onSurfaceChanged(gl, width, height);
        }
    }

    /**
     * Runs the update first unless the caller has taken the updates over.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        if (!separatedRenderAndLogicUpdates) {
            // Calls this class's onUpdate, so in this mode the app extension's onUpdate also runs
            // before its onDrawFrame within the same frame.
            onUpdate();
        }
        nativeRenderer.onDrawFrame();
        if (appExtension != null) {
            appExtension.onDrawFrame(gl);
        }
    }

    @Override
    public void onUpdate() {
        nativeRenderer.onUpdate();
        if (appExtension != null) {
            appExtension.onUpdate();
        }
    }

    @Override
    public void onResume() {
        RenderingStatus.INSTANCE.setActive(true);
        nativeRenderer.onResume();
        if (appExtension != null) {
            appExtension.onResume();
        }
    }

    @Override
    public void onPause() {
        RenderingStatus.INSTANCE.setActive(false);
        nativeRenderer.onPause();
        if (appExtension != null) {
            appExtension.onPause();
        }
    }

    @Override
    public void useSeparatedRenderAndLogicUpdates() {
        separatedRenderAndLogicUpdates = true;
    }
}
