/*
 * Has no methods; TrackerManager creates and destroys object trackers.
 */
package com.evvivo.tracker;

import com.evvivo.common.annotations.internal.ExportedApi;

@ExportedApi
public interface ObjectTracker {
}
