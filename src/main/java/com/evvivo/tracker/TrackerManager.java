/*
 * Each create method has a matching destroy method: the deprecated client and cloud trackers both
 * go through destroyTracker, and every other kind through its own destroy method. Image trackers
 * take either a target collection resource or a cloud recognition service as their source of
 * targets.
 */
package com.evvivo.tracker;

import com.evvivo.common.annotations.internal.ExportedApi;

/**
 * Creates and destroys trackers, target collection resources and cloud recognition services.
 */
@ExportedApi
public interface TrackerManager {
    @Deprecated
    ClientTracker create2dClientTracker(String clientTrackerFile);

    /**
     * Adds extended target names to the two-argument form.
     */
    @Deprecated
    ClientTracker create2dClientTracker(String clientTrackerFile, String[] clientExtendedTargets);

    /**
     * Has no overload with extended targets, unlike the 2D client tracker.
     */
    @Deprecated
    ClientTracker create3dClientTracker(String clientTrackerFile);

    @Deprecated
    CloudTracker create2dCloudTracker(String apiKey, String cloudTargetCollection);

    @Deprecated
    CloudTracker create2dCloudTracker(String apiKey, String cloudTargetCollection, String[] cloudExtendedTargets);

    /**
     * Destroys trackers made by the deprecated create methods above.
     */
    @Deprecated
    void destroyTracker(Tracker tracker);

    InstantTracker createInstantTracker(InstantTrackerListener instantTrackerListener, InstantTrackerConfiguration instantTrackerConfiguration);

    void destroyInstantTracker(InstantTracker instantTracker);

    /**
     * @param path a local path, a "file://" URL or a remote URL.
     */
    TargetCollectionResource createTargetCollectionResource(String path, TargetCollectionResourceLoadingCallback targetCollectionResourceLoadingCallback);

    void destroyTargetCollectionResource(TargetCollectionResource targetCollectionResource);

    ImageTracker createImageTracker(TargetCollectionResource targetCollectionResource, ImageTrackerListener imageTrackerListener, ImageTrackerConfiguration imageTrackerConfiguration);

    /**
     * Overload that takes its targets from a cloud recognition service instead of a target
     * collection resource.
     */
    ImageTracker createImageTracker(CloudRecognitionService cloudRecognitionService, ImageTrackerListener imageTrackerListener, ImageTrackerConfiguration imageTrackerConfiguration);

    void destroyImageTracker(ImageTracker imageTracker);

    ObjectTracker createObjectTracker(TargetCollectionResource targetCollectionResource, ObjectTrackerListener objectTrackerListener, Object reserved);

    void destroyObjectTracker(ObjectTracker objectTracker);

    CloudRecognitionService createCloudRecognitionService(String clientToken, String targetCollectionID, CloudRecognitionServiceInitializationCallback cloudRecognitionServiceInitializationCallback);

    /**
     * Adds a configuration that can set the server region or URL.
     */
    CloudRecognitionService createCloudRecognitionService(String clientToken, String targetCollectionID, CloudRecognitionServiceInitializationCallback cloudRecognitionServiceInitializationCallback, CloudRecognitionServiceConfiguration configuration);

    void destroyCloudRecognitionService(CloudRecognitionService cloudRecognitionService);

    /**
     * The region is given as an enum here; CloudRecognitionServiceConfiguration takes the same
     * regions as lower-case names.
     */
    @Deprecated
    void setCloudRecognitionServerRegion(ServerRegion serverRegion);

    @ExportedApi
    enum ServerRegion {
        EUROPE,
        AMERICAS
    }
}
