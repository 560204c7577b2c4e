package com.evvivo.tracker.internal;

import com.evvivo.common.annotations.internal.NativeAccessible;
import com.evvivo.tracker.InstantTarget;

/**
 * Made by the core for an instant tracker; the core writes its matrices in place.
 */
@NativeAccessible
class InstantTargetInternal extends PoseInternal implements InstantTarget {
}
