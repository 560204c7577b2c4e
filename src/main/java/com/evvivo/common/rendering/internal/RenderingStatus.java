package com.evvivo.common.rendering.internal;

/**
 * Whether rendering runs; the device motion worker loops only while it does.
 */
public enum RenderingStatus {
    INSTANCE;

    private volatile boolean active = false;

    public boolean isActive() {
        return active;
    }

    void setActive(boolean active) {
        this.active = active;
    }
}
