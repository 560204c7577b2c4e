package com.evvivo.tracker;

import com.evvivo.common.annotations.internal.ExportedApi;

@ExportedApi
public interface ContinuousCloudRecognitionServiceInterruptionListener {
    /**
     * @param suggestedInterval the interval in milliseconds that continuous recognition goes on at.
     */
    void onInterruption(int suggestedInterval);
}
