/*
 * Holds where cloud recognition requests go; the default is the europe region.
 */
package com.evvivo.tracker;

import com.evvivo.common.annotations.internal.ExportedApi;

@ExportedApi
public class CloudRecognitionServiceConfiguration {
    /**
     * A region name ("europe", "americas") or a server URL.
     */
    private String cloudRecognitionServerURL = "europe";

    public String getcloudRecognitionServerURL() {
        return cloudRecognitionServerURL;
    }

    public void setCloudRecognitionServerURL(String cloudRecognitionServerURL) {
        // No validation here: any string, including null, replaces the default.
        this.cloudRecognitionServerURL = cloudRecognitionServerURL;
    }
}
