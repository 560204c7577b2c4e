package com.evvivo.common.services.internal;

import com.evvivo.common.Service;

public interface ServiceProvider {
    /**
     * @return a new service for the key, or null for an unknown key.
     */
    Service getService(String key);
}
