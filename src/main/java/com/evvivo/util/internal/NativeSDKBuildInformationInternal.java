package com.evvivo.util.internal;

import com.evvivo.common.util.SDKBuildInformation;

/**
 * Build information of the native core, which was set when the core was built.
 */
public class NativeSDKBuildInformationInternal implements SDKBuildInformation {

    @Override
    public native String getBuildConfiguration();

    @Override
    public native String getBuildDate();

    @Override
    public native String getBuildNumber();

    public native String getSDKVersion();
}
