/*
 * Read-only facts about the SDK build, each returned as a string.
 */
package com.evvivo.common.util;

import com.evvivo.common.annotations.internal.ExportedApi;

@ExportedApi
public interface SDKBuildInformation {
    String getBuildConfiguration();

    String getBuildDate();

    String getBuildNumber();
}
