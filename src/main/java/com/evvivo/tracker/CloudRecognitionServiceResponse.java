/*
 * Carries one cloud recognition result: whether a target matched, plus two string maps of target
 * facts and stored metadata.
 */
package com.evvivo.tracker;

import com.evvivo.common.annotations.internal.ExportedApi;

import java.util.Map;

@ExportedApi
public class CloudRecognitionServiceResponse {
    private final boolean recognized;
    private final Map<String, String> targetInformations;
    private final Map<String, String> metadata;

    public CloudRecognitionServiceResponse(boolean recognized, Map<String, String> targetInformations, Map<String, String> metadata) {
        this.recognized = recognized;
        // Both maps are kept as given, not copied, so callers see and can change the same map
        // objects; when built by CloudRecognitionServiceInternal they are insertion-ordered
        // LinkedHashMaps.
        this.targetInformations = targetInformations;
        this.metadata = metadata;
    }

    public boolean isRecognized() {
        return recognized;
    }

    /**
     * Facts about the recognized target, such as its "name".
     */
    public Map<String, String> getTargetInformations() {
        return targetInformations;
    }

    /**
     * The metadata stored with the recognized target.
     */
    public Map<String, String> getMetadata() {
        return metadata;
    }
}
