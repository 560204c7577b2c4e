/*
 * Builds a service object from a string key sent by native code. "camera" yields a camera
 * component wired to the stored context, camera listener and startup configuration, including the
 * configuration's texture id. "device_motion" yields a motion service, and any other key yields
 * null so the caller can tell the request was not served.
 */
package com.evvivo.service.internal;

import android.content.Context;

import com.evvivo.NativeStartupConfiguration;
import com.evvivo.common.Service;
import com.evvivo.common.camera.internal.CameraComponent;
import com.evvivo.common.camera.internal.CameraEventListener;
import com.evvivo.common.services.internal.ServiceProvider;
import com.evvivo.common.services.sensors.internal.DeviceMotionService;

/**
 * Creates the services and components requested by key from native code.
 * The startup configuration is handed to the services that need it.
 */
public class ServiceFactory implements ServiceProvider {

    private final Context context;
    private final CameraEventListener cameraHolder;
    private NativeStartupConfiguration configuration;

    public ServiceFactory(Context context, NativeStartupConfiguration configuration, CameraEventListener cameraHolder) {
        this.context = context;
        this.configuration = configuration;
        this.cameraHolder = cameraHolder;
    }

    @Override
    public Service getService(String keyFromNativeRequest) {
        Service serviceToReturn = null;
        // A null key throws NullPointerException here, because a switch on a String calls hashCode
        // on it before any case is compared.
        switch (keyFromNativeRequest) {
            case "camera":
                serviceToReturn = new CameraComponent(context, cameraHolder, configuration, configuration.getTextureId());
                break;
            case "device_motion":
                // The second constructor argument is passed as null, so the motion service is
                // built with only the context.
                serviceToReturn = new DeviceMotionService(context, null);
                break;
            default:
                break;
        }
        return serviceToReturn;
    }
}
