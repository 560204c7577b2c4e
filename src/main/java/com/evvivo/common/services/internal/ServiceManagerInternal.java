package com.evvivo.common.services.internal;

import com.evvivo.common.Service;
import com.evvivo.common.annotations.internal.NativeAccessible;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out one service instance per key, made by the provider on the first request. The core and
 * the camera thread both ask, so requests are serialized.
 */
public class ServiceManagerInternal {
    private final ServiceProvider provider;
    private final Map<String, Service> services = new HashMap<>();

    public ServiceManagerInternal(ServiceProvider provider) {
        this.provider = provider;
    }

    @NativeAccessible
    public synchronized Service getService(String key) {
        Service service = services.get(key);
        if (service == null) {
            service = provider.getService(key);
            if (service != null) {
                services.put(key, service);
            }
        }
        return service;
    }
}
