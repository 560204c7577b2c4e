package com.evvivo.common.plugins.internal;

import com.evvivo.common.annotations.internal.NativeAccessible;
import com.evvivo.common.plugins.PluginManager;

/**
 * Java side of the core's plug-in manager, whose address the core hands out.
 */
public class PluginManagerInternal implements PluginManager {
    @NativeAccessible
    private final long nativePtr;

    public PluginManagerInternal(long nativePtr) {
        this.nativePtr = nativePtr;
    }

    @Override
    public native void registerNativePlugins(String library, String plugin, PluginErrorCallback errorCallback);

    @Override
    public native void deregisterNativePlugin(String plugin);
}
