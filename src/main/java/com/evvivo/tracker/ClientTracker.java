package com.evvivo.tracker;

import com.evvivo.common.annotations.internal.ExportedApi;

/**
 * @deprecated Use an ImageTracker or ObjectTracker on a TargetCollectionResource instead.
 */
@Deprecated
@ExportedApi
public interface ClientTracker extends Tracker {
}
