/*
 * Internal callbacks for a camera opening, being released or failing.
 */
package com.evvivo.common.camera.internal;

public interface CameraEventListener {
    void onCameraOpened();

    void onCameraReleased();

    void onCameraError();
}
