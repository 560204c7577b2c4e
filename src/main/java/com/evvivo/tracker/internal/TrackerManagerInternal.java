/*
 * Creates and destroys trackers, target collection resources and cloud recognition services by
 * building the Java object and registering it with the native core. Later per-object commands such
 * as state, height, plane orientation, continuous recognition and extended targets are forwarded
 * to matching native calls. Construction must run createNative, then setupCallback with this
 * manager, then setNativeSDK. Only the deprecated client and cloud trackers are kept in the
 * trackers list, which destroyTracker and the cloud pause and resume loops use; other objects are
 * not held by this class. Image tracker configuration is flattened to primitive arrays and
 * defaults before it crosses to native code.
 */
package com.evvivo.tracker.internal;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.evvivo.common.annotations.internal.NativeAccessible;
import com.evvivo.common.jni.internal.NativeBinding;
import com.evvivo.tracker.ClientTracker;
import com.evvivo.tracker.CloudRecognitionService;
import com.evvivo.tracker.CloudRecognitionServiceConfiguration;
import com.evvivo.tracker.CloudRecognitionServiceInitializationCallback;
import com.evvivo.tracker.CloudTracker;
import com.evvivo.tracker.ImageTracker;
import com.evvivo.tracker.ImageTrackerConfiguration;
import com.evvivo.tracker.ImageTrackerListener;
import com.evvivo.tracker.InstantTracker;
import com.evvivo.tracker.InstantTrackerConfiguration;
import com.evvivo.tracker.InstantTrackerListener;
import com.evvivo.tracker.InstantTrackingState;
import com.evvivo.tracker.ObjectTracker;
import com.evvivo.tracker.ObjectTrackerListener;
import com.evvivo.tracker.TargetCollectionResource;
import com.evvivo.tracker.TargetCollectionResourceLoadingCallback;
import com.evvivo.tracker.Tracker;
import com.evvivo.tracker.TrackerManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TrackerManagerInternal implements NativeBinding, TrackerManager {
    /**
     * Holds only trackers made by the deprecated create2d and create3d methods; destroyTracker
     * removes them, and the pause and resume loops walk this list.
     */
    private final List<BaseTrackerInternal> trackers = new ArrayList<BaseTrackerInternal>();

    /**
     * A plain region name that the short createCloudRecognitionService overload stores as the
     * server URL; it starts as "europe" and setCloudRecognitionServerRegion switches it.
     */
    private String currentServerRegion = "europe";

    /**
     * Exposed through getNativePtr; no Java code in this class assigns it.
     */
    @NativeAccessible
    private long nativePtr;

    public TrackerManagerInternal(long nativeSdkPtr) {
        // Keep this order when changing the constructor: createNative first, then setupCallback
        // registering this manager, then setNativeSDK with the given pointer.
        createNative();
        setupCallback(this);
        setNativeSDK(nativeSdkPtr);
    }

    @Override
    @Deprecated
    public ClientTracker create2dClientTracker(String clientTrackerFile) {
        // An empty array stands for no extended targets here, whereas create3dClientTracker passes
        // null.
        return create2dClientTracker(clientTrackerFile, new String[]{});
    }

    @Override
    @Deprecated
    public ClientTracker create2dClientTracker(String clientTrackerFile, String[] clientExtendedTargets) {
        ClientTrackerInternal tracker = new ClientTrackerInternal(this, Tracker.TrackingType.Tracking_2D, clientTrackerFile, clientExtendedTargets);
        // Added to the list so that destroyTracker can remove it later.
        trackers.add(tracker);
        return tracker;
    }

    @Override
    @Deprecated
    public ClientTracker create3dClientTracker(String clientTrackerFile) {
        ClientTrackerInternal tracker = new ClientTrackerInternal(this, Tracker.TrackingType.Tracking_3D, clientTrackerFile, null);
        trackers.add(tracker);
        return tracker;
    }

    @Override
    @Deprecated
    public CloudTracker create2dCloudTracker(String apiKey, String cloudTargetCollection) {
        return create2dCloudTracker(apiKey, cloudTargetCollection, new String[]{});
    }

    @Override
    @Deprecated
    public CloudTracker create2dCloudTracker(String apiKey, String cloudTargetCollection, String[] cloudExtendedTargets) {
        // Cloud trackers join the same list, and that is what lets pauseCloudTrackers and
        // resumeCloudTrackers reach them.
        CloudTrackerInternal tracker = new CloudTrackerInternal(this, apiKey, cloudTargetCollection, cloudExtendedTargets);
        trackers.add(tracker);
        return tracker;
    }

    @Override
    @Deprecated
    public void destroyTracker(Tracker tracker) {
        // The cast throws ClassCastException for a Tracker that is not a BaseTrackerInternal. The
        // tracker is torn down before it is removed, and removing one that is not in the list does
        // nothing.
        BaseTrackerInternal baseTrackerInternal = (BaseTrackerInternal) tracker;
        baseTrackerInternal.destroyTracker();
        trackers.remove(baseTrackerInternal);
    }


    @Override
    public InstantTracker createInstantTracker(InstantTrackerListener instantTrackerListener, InstantTrackerConfiguration instantTrackerConfiguration) {
        // A listener is required because InstantTrackerInternal forwards every native state and
        // tracking callback to it without a null check; a null configuration falls back to a
        // default InstantTrackerConfiguration.
        if (instantTrackerListener == null) {
            throw new IllegalArgumentException("createInstantTracker requires an InstantTrackerListener");
        }
        InstantTrackerConfiguration config;
        if (instantTrackerConfiguration == null){
            config = new InstantTrackerConfiguration();
        } else {
            config = instantTrackerConfiguration;
        }

        // Instant trackers are not added to the trackers list; destroyInstantTracker tears them
        // down through native code only.
        InstantTrackerInternal instantTracker = new InstantTrackerInternal(this, instantTrackerListener);
        registerInstantTrackerInCore(instantTracker, config.getDeviceHeightAboveGround(), config.getTrackingPlaneOrientation());
        return instantTracker;
    }

    @Override
    public void destroyInstantTracker(InstantTracker tracker) {
        // Unlike destroyTracker, nothing is removed from the trackers list, since instant trackers
        // are never added to it.
        destroyInstantTrackerInternal(tracker);
    }

    @Override
    public TargetCollectionResource createTargetCollectionResource(String path, TargetCollectionResourceLoadingCallback targetCollectionResourceLoadingCallback) {
        // The resource object keeps the path exactly as given; only the string sent to the core
        // gets the prefix.
        TargetCollectionResourceInternal targetCollectionResource = new TargetCollectionResourceInternal(this, path, targetCollectionResourceLoadingCallback);

        // prefix local path with "file://" if the string doesn't point to a local or remote resource
        // "file" -> local, "http" -> remote and "www" -> remote
        if (!path.startsWith("file") && !path.startsWith("http") && !path.startsWith("www")) {
            path = "file://" + path;
        }
        registerTargetCollectionResourceInCore(targetCollectionResource, path);
        return targetCollectionResource;
    }

    @Override
    public void destroyTargetCollectionResource(TargetCollectionResource targetCollectionResource) {
        destroyTargetCollectionResourceInternal(targetCollectionResource);
    }

    @Override
    public ImageTracker createImageTracker(TargetCollectionResource targetCollectionResource, ImageTrackerListener imageTrackerListener, ImageTrackerConfiguration imageTrackerConfiguration) {
        ImageTrackerInternal imageTracker = new ImageTrackerInternal(this, targetCollectionResource, imageTrackerListener, imageTrackerConfiguration);
        // With a null configuration the core receives null extended targets, the AUTO range
        // extension ordinal, at most 1 concurrently tracked target, a distance threshold of 10,
        // and null name and height arrays.
        registerImageTrackerWithTargetCollectionResourceInCore(imageTracker, targetCollectionResource,
                imageTrackerConfiguration == null ? null : imageTrackerConfiguration.getExtendedTargets(),
                imageTrackerConfiguration == null ? ImageTrackerConfiguration.ImageRecognitionRangeExtension.AUTO.ordinal() : imageTrackerConfiguration.getImageRecognitionRangeExtension().ordinal(),
                imageTrackerConfiguration == null ? 1 : imageTrackerConfiguration.getMaximumNumberOfConcurrentlyTrackableTargets(),
                imageTrackerConfiguration == null ? 10 : imageTrackerConfiguration.getDistanceChangedThreshold(),
                getTargetNames(imageTrackerConfiguration),
                getTargetImageHeights(imageTrackerConfiguration));
        return imageTracker;
    }

    @Override
    public void destroyImageTracker(ImageTracker imageTracker) {
        destroyImageTrackerInternal(imageTracker);
    }

    @Override
    public ObjectTracker createObjectTracker(TargetCollectionResource targetCollectionResource, ObjectTrackerListener objectTrackerListener, Object reserved) {
        ObjectTrackerInternal objectTracker = new ObjectTrackerInternal(this, targetCollectionResource, objectTrackerListener, reserved);
        registerObjectTrackerWithTargetCollectionResourceInCore(objectTracker, targetCollectionResource);
        return objectTracker;
    }

    @Override
    public void destroyObjectTracker(ObjectTracker objectTracker) {
        destroyObjectTrackerInternal(objectTracker);
    }

    @Override
    public CloudRecognitionService createCloudRecognitionService(@Nullable String clientToken, @Nullable String targetCollectionID, @Nullable CloudRecognitionServiceInitializationCallback cloudRecognitionServiceInitializationCallback) {
        final CloudRecognitionServiceConfiguration configuration = new CloudRecognitionServiceConfiguration();
        // The region name, "europe" or "americas", is stored as the server URL value and passed on
        // through the four-argument overload.
        configuration.setCloudRecognitionServerURL(currentServerRegion);
        return createCloudRecognitionService(clientToken, targetCollectionID, cloudRecognitionServiceInitializationCallback, configuration);
    }

    @Override
    public CloudRecognitionService createCloudRecognitionService(@Nullable String clientToken, @Nullable String targetCollectionID, @Nullable CloudRecognitionServiceInitializationCallback cloudRecognitionServiceInitializationCallback, @Nullable CloudRecognitionServiceConfiguration configuration) {
        // Only the token and the collection id are checked. The initialization callback may be
        // null, and a null configuration uses the server URL of a newly built default
        // configuration.
        if (clientToken == null || targetCollectionID == null) {
            throw new IllegalArgumentException("Parameters clientToken and targetCollectionId may not be null");
        }

        CloudRecognitionServiceInternal service = new CloudRecognitionServiceInternal(this, clientToken, targetCollectionID, cloudRecognitionServiceInitializationCallback);
        registerCloudRecognitionServiceInCore(service, clientToken, targetCollectionID, configuration == null ? new CloudRecognitionServiceConfiguration().getcloudRecognitionServerURL() : configuration.getcloudRecognitionServerURL());
        return service;
    }

    @Override
    public void destroyCloudRecognitionService(CloudRecognitionService cloudRecognitionService) {
        destroyCloudRecognitionServiceInternal(cloudRecognitionService);
    }

    @Override
    public ImageTracker createImageTracker(CloudRecognitionService cloudRecognitionService, ImageTrackerListener imageTrackerListener, ImageTrackerConfiguration imageTrackerConfiguration){
        ImageTrackerInternal imageTrackerInternal = new ImageTrackerInternal(this, cloudRecognitionService, imageTrackerListener, imageTrackerConfiguration);
        // Unlike the target-collection variant, no maximum target count or distance threshold is
        // sent for a tracker fed by cloud recognition.
        registerImageTrackerWithCloudRecognitionServiceInCore(imageTrackerInternal, cloudRecognitionService,
                imageTrackerConfiguration == null ? null : imageTrackerConfiguration.getExtendedTargets(),
                imageTrackerConfiguration == null ? ImageTrackerConfiguration.ImageRecognitionRangeExtension.AUTO.ordinal() : imageTrackerConfiguration.getImageRecognitionRangeExtension().ordinal(),
                getTargetNames(imageTrackerConfiguration),
                getTargetImageHeights(imageTrackerConfiguration));
        return imageTrackerInternal;
    }

    public void pauseCloudTrackers() {
        // Only CloudTrackerInternal entries are paused; client trackers in the same list are
        // skipped.
        for (Tracker tracker : trackers) {
            if (tracker instanceof CloudTrackerInternal) {
                ((CloudTrackerInternal)tracker).pause();
            }
        }
    }

    /**
     * Mirrors pauseCloudTrackers and does not check whether each tracker was paused before.
     */
    public void resumeCloudTrackers() {
        for (Tracker tracker : trackers) {
            if (tracker instanceof CloudTrackerInternal) {
                ((CloudTrackerInternal)tracker).resume();
            }
        }
    }

    @Override
    @Deprecated
    public void setCloudRecognitionServerRegion(ServerRegion serverRegion) {
        // Any value other than AMERICAS, including null, selects "europe". The choice affects only
        // services created afterwards through the short overload.
        currentServerRegion = serverRegion == ServerRegion.AMERICAS ? "americas" : "europe";
    }

    // ------------------------------------ ENABLERS -----------------------------------------

    void stopExtendedTracking(){
        // Like the other enablers below, this forwards straight to a native method, so the tracker
        // classes reach native code through this manager.
        stopExtendedTrackingInternal();
    }

    void cancel(TargetCollectionResource targetCollectionResource){
        cancelInternal(targetCollectionResource);
    }

    void setInstantTrackingPlaneOrientation(InstantTracker instantTracker, float headingNorth) {
        setInstantTrackingPlaneOrientationInternal(instantTracker, headingNorth);
    }

    void setExtendedTargets(ImageTracker imageTracker, String[] targetCollectionResources, final String[] extendedTargetIds) {
        setExtendedTargetsInternal(imageTracker, targetCollectionResources, extendedTargetIds);
    }

    void setDeviceHeightAboveGround(InstantTracker instantTracker, float heightAboveGroundInM) {
        setDeviceHeightAboveGroundInternal(instantTracker, heightAboveGroundInM);
    }

    void setState(InstantTracker instantTracker, InstantTrackingState instantTrackingState) {
        // The enum crosses to native code as its getValue() integer rather than its ordinal; a
        // null state throws NullPointerException here.
        setStateInternal(instantTracker, instantTrackingState.getValue());
    }

    public void stopContinuousRecognition(CloudRecognitionService cloudRecognitionService) {
        stopContinuousRecognitionInternal(cloudRecognitionService);
    }

    public void startContinuousRecognition(CloudRecognitionService cloudRecognitionService, int intervalInMilliseconds) {
        // The interval is passed through without any check, so zero or negative values reach
        // native code as they are.
        startContinuousRecognitionInternal(cloudRecognitionService, intervalInMilliseconds);
    }

    public void recognize(CloudRecognitionService cloudRecognitionService) {
        recognizeInternal(cloudRecognitionService);
    }

    public void setDistanceChangedThreshold(ImageTracker imageTracker, int threshold){
        setDistanceChangedThresholdInternal(imageTracker, threshold);
    }

    @NonNull
    public native Object convertScreenCoordinateToPointCloudCoordinate(float screenCoordinateX, float screenCoordinateY);

    // ------------------------------------ PRIVATE METHODS -----------------------------------------

    private native void destroyTargetCollectionResourceInternal(TargetCollectionResource targetCollectionResource);
    private native void registerTargetCollectionResourceInCore(TargetCollectionResource targetCollectionResource, String path);
    private native void registerImageTrackerWithCloudRecognitionServiceInCore(ImageTracker imageTracker, CloudRecognitionService cloudRecognitionService, String[] extendedTargetIds, int imageRecognitionRangeExtension, String[] physicalTargetNames, int[] physicalTargetImageHeights);
    /**
     * physicalTargetNames and physicalTargetImageHeights are parallel arrays: entry i of one
     * belongs with entry i of the other. Both are null when no configuration was given.
     */
    private native void registerImageTrackerWithTargetCollectionResourceInCore(ImageTracker imageTracker, TargetCollectionResource targetCollectionResource, String[] extendedTargetIds, int imageRecognitionRangeExtension, int maximumNumberOfConcurrentlyTrackableTargets, int distanceChangedThreshold, String[] physicalTargetNames, int[] physicalTargetImageHeights);
    private native void setExtendedTargetsInternal(ImageTracker imageTracker, String[] targetCollectionResources, final String[] extendedTargetIds);
    public native void setDistanceChangedThresholdInternal(ImageTracker imageTracker, int threshold);
    private native void destroyImageTrackerInternal(ImageTracker imageTracker);
    private native void registerObjectTrackerWithTargetCollectionResourceInCore(ObjectTracker objectTracker, TargetCollectionResource targetCollectionResource);
    private native void destroyObjectTrackerInternal(ObjectTracker objectTracker);
    private native void setNativeSDK(long nativeSdkPtr);
    private native void setupCallback(TrackerManagerInternal trackerManager);
    private native void registerInstantTrackerInCore(InstantTracker instantTracker, float deviceHeightAboveGround, float eastHeading);
    private native void setDeviceHeightAboveGroundInternal(InstantTracker instantTracker, float heightAboveGroundInMeters);
    private native void setStateInternal(InstantTracker instantTracker, int instantTrackingState);
    private native void destroyInstantTrackerInternal(InstantTracker instantTracker);
    private native void setInstantTrackingPlaneOrientationInternal(InstantTracker instantTracker, float eastHeading);
    private native void stopExtendedTrackingInternal();
    private native void cancelInternal(TargetCollectionResource targetCollectionResource);
    private native void stopContinuousRecognitionInternal(CloudRecognitionService cloudRecognitionService);
    private native void recognizeInternal(CloudRecognitionService cloudRecognitionService);
    private native void startContinuousRecognitionInternal(CloudRecognitionService cloudRecognitionService, int intervalInMilliseconds);
    private native void registerCloudRecognitionServiceInCore(@NonNull CloudRecognitionService cloudRecognitionService, @NonNull String clientToken, @NonNull String targetCollectionID, @NonNull String cloudRecognitionServerURL);
    private native void destroyCloudRecognitionServiceInternal(CloudRecognitionService cloudRecognitionService);

    /**
     * Called from the Runnable posted by InstantTrackerInternal, so it runs on the handler's
     * thread, not on the thread that made the request.
     */
    public native void getPointCloud(@NonNull InstantTracker.PointCloudCallback pointCloudCallback);

    public native void getPointCloudPointer(@NonNull InstantTracker.PointCloudNativeCallback pointCloudNativeCallback);

    /**
     * Copies the map's keys into an array in the map's iteration order. It returns null for a null
     * configuration and an empty array for an empty map.
     */
    private String[] getTargetNames(ImageTrackerConfiguration config){
        if(config != null) {
            HashMap<String, Integer> physicalTargetImageHeights = config.getPhysicalTargetImageHeights();
            String[] physicalTargetNames = new String[physicalTargetImageHeights.size()];
            physicalTargetImageHeights.keySet().toArray(physicalTargetNames);
            return physicalTargetNames;
        }
        return null;
    }

    /**
     * Copies the map's values in iteration order and unboxes them into an int array. A null height
     * value would throw NullPointerException during unboxing.
     */
    private int[] getTargetImageHeights(ImageTrackerConfiguration config){
        if(config != null) {
            // Process heights
            HashMap<String, Integer> physicalTargetImageHeights = config.getPhysicalTargetImageHeights();
            Integer[] physicalTargetImageHeightsBoxed = new Integer[physicalTargetImageHeights.size()];
            int[] physicalTargetImageHeightsPrimitive = new int[physicalTargetImageHeights.size()];

            // Pairing by index with getTargetNames relies on keySet and values being read in the
            // same iteration order from an unchanged map. For example, {"a"=20, "b"=30} yields
            // names and heights whose entries line up pairwise.
            physicalTargetImageHeights.values().toArray(physicalTargetImageHeightsBoxed);

            for (int i = 0; i < physicalTargetImageHeightsBoxed.length; i++) {
                physicalTargetImageHeightsPrimitive[i] = physicalTargetImageHeightsBoxed[i];
            }
            return physicalTargetImageHeightsPrimitive;
        }
        return null;
    }

    @Override
    public long getNativePtr() {
        return nativePtr;
    }

    @Override
    public native void createNative();

    @Override
    public native void destroyNative();
}
