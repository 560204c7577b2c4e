/*
 * Holds instant tracking setup, with defaults of a device 1.4 metres above a ground plane at 0
 * degrees.
 */
package com.evvivo.tracker;

import com.evvivo.common.annotations.internal.ExportedApi;

@ExportedApi
public class InstantTrackerConfiguration {
    private float deviceHeightAboveGround = 1.4f;
    private float trackingPlaneOrientation = 0f;

    public float getDeviceHeightAboveGround() {
        return deviceHeightAboveGround;
    }

    /**
     * @param deviceHeightAboveGround in metres.
     */
    public void setDeviceHeightAboveGround(float deviceHeightAboveGround) {
        // No range check: zero or negative heights are stored as given.
        this.deviceHeightAboveGround = deviceHeightAboveGround;
    }

    public float getTrackingPlaneOrientation() {
        return trackingPlaneOrientation;
    }

    /**
     * @param trackingPlaneOrientation in degrees: 0 for the ground, 90 for a wall.
     */
    public void setTrackingPlaneOrientation(float trackingPlaneOrientation) {
        // Stored as given, with no clamping to the 0 to 90 range.
        this.trackingPlaneOrientation = trackingPlaneOrientation;
    }
}
