package com.evvivo.common.plugins;

import com.evvivo.common.annotations.internal.ExportedApi;

/**
 * Registers native plug-ins, which the core then hands camera frames and point clouds.
 */
@ExportedApi
public interface PluginManager {

    /**
     * Looks up the plug-in in the already loaded library lib{library}.so. Failures are reported
     * through the callback.
     */
    @ExportedApi
    void registerNativePlugins(String library, String plugin, PluginErrorCallback errorCallback);

    @ExportedApi
    void deregisterNativePlugin(String plugin);

    @ExportedApi
    interface PluginErrorCallback {
        void onRegisterError(int errorCode, String errorMessage);
    }
}
