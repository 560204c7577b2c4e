/*
 * Instant tracking states, each with an explicit int value.
 */
package com.evvivo.tracker;

import com.evvivo.common.annotations.internal.ExportedApi;

@ExportedApi
public enum InstantTrackingState {
    INITIALIZING(0),
    /**
     * The explicit values match the ordinals, 0 and 1.
     */
    TRACKING(1);

    private final int value;

    InstantTrackingState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
