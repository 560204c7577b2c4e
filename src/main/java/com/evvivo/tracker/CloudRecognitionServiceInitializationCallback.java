/*
 * Receives the outcome of starting a cloud recognition service: success, or an error code and
 * message.
 */
package com.evvivo.tracker;

import com.evvivo.common.annotations.internal.ExportedApi;

@ExportedApi
public interface CloudRecognitionServiceInitializationCallback {
    void onInitialized();

    void onError(int errorCode, String errorMessage);
}
