/*
 * Reports whether a target collection resource finished loading, or why it did not.
 */
package com.evvivo.tracker;

import com.evvivo.common.annotations.internal.ExportedApi;

@ExportedApi
public interface TargetCollectionResourceLoadingCallback {
    void onError(int errorCode, String errorMessage);

    void onFinish();
}
