/*
 * Bundles image tracker settings with their defaults; the getters hand back the stored array and
 * map themselves, so changing those changes this configuration.
 */
package com.evvivo.tracker;

import com.evvivo.common.annotations.internal.ExportedApi;

import java.util.HashMap;

@ExportedApi
public class ImageTrackerConfiguration {
    /**
     * Starts as an empty array rather than null.
     */
    private String[] extendedTargets = new String[]{};
    /**
     * Defaults to one target tracked at a time.
     */
    private int maximumNumberOfConcurrentlyTrackableTargets = 1;
    private ImageRecognitionRangeExtension imageRecognitionRangeExtension = ImageRecognitionRangeExtension.AUTO;
    /**
     * Final and without a setter, so the threshold is always 10.
     */
    private final int distanceChangedThreshold = 10;
    /**
     * Empty by default; the setter keeps the given map itself rather than a copy, as
     * setExtendedTargets does for its array.
     */
    private HashMap<String, Integer> physicalTargetImageHeights = new HashMap<String, Integer>();

    public String[] getExtendedTargets() {
        return extendedTargets;
    }

    public void setExtendedTargets(String[] extendedTargets) {
        this.extendedTargets = extendedTargets;
    }

    public int getMaximumNumberOfConcurrentlyTrackableTargets() {
        return maximumNumberOfConcurrentlyTrackableTargets;
    }

    public void setMaximumNumberOfConcurrentlyTrackableTargets(int maximumNumberOfConcurrentlyTrackableTargets) {
        this.maximumNumberOfConcurrentlyTrackableTargets = maximumNumberOfConcurrentlyTrackableTargets;
    }

    public ImageRecognitionRangeExtension getImageRecognitionRangeExtension() {
        return imageRecognitionRangeExtension;
    }

    public void setImageRecognitionRangeExtension(ImageRecognitionRangeExtension imageRecognitionRangeExtension) {
        this.imageRecognitionRangeExtension = imageRecognitionRangeExtension;
    }

    public int getDistanceChangedThreshold() {
        return distanceChangedThreshold;
    }

    /**
     * Heights in millimetres, by target name.
     */
    public HashMap<String, Integer> getPhysicalTargetImageHeights() {
        return physicalTargetImageHeights;
    }

    public void setPhysicalTargetImageHeights(HashMap<String, Integer> physicalTargetImageHeights) {
        this.physicalTargetImageHeights = physicalTargetImageHeights;
    }

    /**
     * Crosses to native code as its ordinal.
     */
    @ExportedApi
    public enum ImageRecognitionRangeExtension {
        /**
         * Native code receives ordinals, so ON is 0, OFF is 1 and AUTO is 2; reordering or
         * inserting constants changes what native code reads.
         */
        ON,
        OFF,
        AUTO
    }
}
