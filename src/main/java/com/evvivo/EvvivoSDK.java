/*
 * Public facade that forwards each call to one EvvivoSDKInternal built around the app's
 * ExternalRendering. The static methods need no instance and call EvvivoSDKInternal directly. The
 * lifecycle methods map onto initialize, onResume, onPause and shutdown. The getters hand out the
 * managers owned by the internal object.
 */
package com.evvivo;

import android.content.Context;

import com.evvivo.camera.CameraManager;
import com.evvivo.common.annotations.internal.ExportedApi;
import com.evvivo.common.camera.CameraSettings;
import com.evvivo.common.camera.CameraSize;
import com.evvivo.common.plugins.PluginManager;
import com.evvivo.common.util.SDKBuildInformation;
import com.evvivo.internal.EvvivoSDKInternal;
import com.evvivo.rendering.ExternalRendering;
import com.evvivo.tracker.TrackerManager;

/**
 * The SDK's entry point. Call onCreate first, then onResume/onPause pairs, and onDestroy last.
 */
@ExportedApi
public class EvvivoSDK {
    /**
     * Set in the constructor and never replaced, so every instance method acts on the same
     * internal state.
     */
    private final EvvivoSDKInternal sdkInternal;

    public EvvivoSDK(ExternalRendering externalRendering) {
        sdkInternal = new EvvivoSDKInternal(externalRendering);
    }

    public static SDKBuildInformation getSDKBuildInformation() {
        return EvvivoSDKInternal.getBuildInformation();
    }

    public static String getSDKVersion() {
        return EvvivoSDKInternal.getSdkVersion();
    }

    public static CameraSize resolveCameraResolution(Context context, CameraSettings.CameraResolution resolution, CameraSettings.CameraPosition cameraPosition, boolean resolveNextBestSize) {
        return EvvivoSDKInternal.resolveCameraSize(context, resolution, cameraPosition, resolveNextBestSize);
    }

    /**
     * The argument order flips here: initialize takes the activity context first and the
     * application context second.
     */
    public void onCreate(Context applicationContext, Context context, NativeStartupConfiguration startupConfiguration) {
        sdkInternal.initialize(context, applicationContext, startupConfiguration);
    }

    public void onResume() {
        sdkInternal.onResume();
    }

    public void onPause() {
        sdkInternal.onPause();
    }

    public void onDestroy() {
        sdkInternal.shutdown();
    }

    public void clearCache() {
        sdkInternal.clearCache();
    }

    public CameraManager getCameraManager() {
        return sdkInternal.getCameraManager();
    }

    public TrackerManager getTrackerManager() {
        return sdkInternal.getTrackerManager();
    }

    public PluginManager getPluginManager() {
        return sdkInternal.getPluginManager();
    }
}
