package com.evvivo.common.rendering;

import android.content.Context;
import android.opengl.GLSurfaceView;

import com.evvivo.common.rendering.internal.RenderExtensionInternal;

import java.util.List;

/**
 * The surface of internal rendering: an OpenGL ES 2 view that draws the render extension when a
 * render is requested.
 */
public class RenderSurfaceView extends GLSurfaceView {

    public RenderSurfaceView(Context context, RenderExtensionInternal renderExtension, InternalRendering internalRendering, List<RenderSettings.RenderingAPI> renderingAPIs) {
        super(context);
        // OpenGL ES 2 is the only rendering API there is.
        setEGLContextClientVersion(2);
        setRenderer(renderExtension);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }
}
