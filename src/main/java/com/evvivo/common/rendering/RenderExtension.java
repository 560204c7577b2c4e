package com.evvivo.common.rendering;

import com.evvivo.common.annotations.internal.ExportedApi;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

@ExportedApi
public interface RenderExtension {
    void onSurfaceCreated(GL10 gl, EGLConfig config);

    void onSurfaceChanged(GL10 gl, int width, int height);

    void onDrawFrame(GL10 gl);

    void onUpdate();

    void onResume();

    void onPause();

    /**
     * From then on onDrawFrame only draws, and the caller runs onUpdate itself each frame.
     */
    void useSeparatedRenderAndLogicUpdates();
}
