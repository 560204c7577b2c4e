package com.evvivo.tracker;

import com.evvivo.common.annotations.internal.ExportedApi;

/**
 * @deprecated Use an ImageTracker on a CloudRecognitionService instead.
 */
@Deprecated
@ExportedApi
public interface CloudTracker extends Tracker {
}
