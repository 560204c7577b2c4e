package com.evvivo.tracker;

import com.evvivo.common.annotations.internal.ExportedApi;

/**
 * Recognizes targets of a cloud target collection in the camera image.
 */
@ExportedApi
public interface CloudRecognitionService {
    void recognize(CloudRecognitionServiceListener listener);

    /**
     * Recognizes once each interval until stopContinuousRecognition. An interval shorter than the
     * service allows is reported to the interruption listener with the interval that is used.
     */
    void startContinuousRecognition(double intervalInMilliseconds, ContinuousCloudRecognitionServiceInterruptionListener interruptionListener, CloudRecognitionServiceListener listener);

    void stopContinuousRecognition();
}
