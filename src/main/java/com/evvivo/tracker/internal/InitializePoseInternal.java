package com.evvivo.tracker.internal;

import com.evvivo.common.annotations.internal.NativeAccessible;
import com.evvivo.tracker.InitializationPose;

/**
 * Made by the core for an instant tracker; the core writes its matrices in place.
 */
@NativeAccessible
class InitializePoseInternal extends PoseInternal implements InitializationPose {
}
