/*
 * Base of the deprecated trackers; TrackingType reaches native code as its ordinal.
 */
package com.evvivo.tracker;

import com.evvivo.common.annotations.internal.ExportedApi;

@ExportedApi
public interface Tracker {
    @ExportedApi
    enum TrackingType {
        Tracking_2D,
        Tracking_3D
    }
}
