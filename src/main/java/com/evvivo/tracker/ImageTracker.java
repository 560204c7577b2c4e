package com.evvivo.tracker;

import com.evvivo.common.annotations.internal.ExportedApi;

@ExportedApi
public interface ImageTracker {
    /**
     * Ends extended tracking of every extended target.
     */
    @ExportedApi
    void stopExtendedTracking();
}
