package com.evvivo.common;

/**
 * A part of the SDK that the native core requests by key, creates with its own address and then
 * starts and stops with rendering.
 */
public interface Service {

    /**
     * @return the address of the service's native counterpart, handed back to the core.
     */
    long create(long sdkPtr);

    boolean start();

    void stop();

    void destroy();

    boolean isRunning();

    enum State {
        STARTED,
        STOPPED
    }
}
