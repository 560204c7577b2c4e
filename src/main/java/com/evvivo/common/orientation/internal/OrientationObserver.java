package com.evvivo.common.orientation.internal;

public interface OrientationObserver {
    /**
     * @param rotation the display rotation, one of the android.view.Surface ROTATION_ constants.
     */
    void onViewportChanged(int rotation);
}
