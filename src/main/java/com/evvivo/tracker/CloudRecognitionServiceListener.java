/*
 * Receives each recognition result, or in its place an error code and message.
 */
package com.evvivo.tracker;

import com.evvivo.common.annotations.internal.ExportedApi;

@ExportedApi
public interface CloudRecognitionServiceListener {
    void onResponse(CloudRecognitionServiceResponse cloudRecognitionServiceResponse);

    void onError(int errorCode, String errorMessage);
}
