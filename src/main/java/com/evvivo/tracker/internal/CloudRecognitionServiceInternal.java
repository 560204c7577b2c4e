/*
 * Java side of a cloud recognition service: requests go to the tracker manager, and the core
 * answers through the native-accessible methods. The two listener fields hold whatever the latest
 * call set, so a response arriving after recognize is called again goes to the newer listener.
 * Key-value pairs from the core arrive as flat string arrays and become insertion-ordered maps.
 */
package com.evvivo.tracker.internal;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.evvivo.common.annotations.internal.NativeAccessible;
import com.evvivo.tracker.CloudRecognitionService;
import com.evvivo.tracker.CloudRecognitionServiceInitializationCallback;
import com.evvivo.tracker.CloudRecognitionServiceListener;
import com.evvivo.tracker.CloudRecognitionServiceResponse;
import com.evvivo.tracker.ContinuousCloudRecognitionServiceInterruptionListener;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Relays the core's callbacks: initialization to the callback, and responses to the listener of
 * the latest recognize or startContinuousRecognition call.
 */
class CloudRecognitionServiceInternal implements CloudRecognitionService {

    @NonNull
    private final TrackerManagerInternal manager;

    @Nullable
    private final CloudRecognitionServiceInitializationCallback initializationCallback;

    /**
     * Null until recognize or startContinuousRecognition sets it; receivedResponse and
     * responseError need it set.
     */
    private CloudRecognitionServiceListener listener;

    /**
     * Only startContinuousRecognition sets it, so interrupted needs that call first.
     */
    private ContinuousCloudRecognitionServiceInterruptionListener interruptionListener;

    CloudRecognitionServiceInternal(@NonNull TrackerManagerInternal manager, String clientToken, String targetCollectionId, @Nullable CloudRecognitionServiceInitializationCallback initializationCallback) {
        this.manager = manager;
        this.initializationCallback = initializationCallback;
    }

    @Override
    public void recognize(CloudRecognitionServiceListener listener) {
        this.listener = listener;
        manager.recognize(this);
    }

    @Override
    public void startContinuousRecognition(double intervalInMilliseconds, ContinuousCloudRecognitionServiceInterruptionListener interruptionListener, CloudRecognitionServiceListener listener) {
        this.interruptionListener = interruptionListener;
        this.listener = listener;
        // The cast drops the fraction, so 250.9 ms becomes 250, and values past the int range
        // become Integer.MAX_VALUE.
        manager.startContinuousRecognition(this, (int) intervalInMilliseconds);
    }

    @Override
    public void stopContinuousRecognition() {
        // The listeners stay set, so responses the core sends later still reach them.
        manager.stopContinuousRecognition(this);
    }

    @NativeAccessible
    protected void initialized() {
        // With no callback given, the initialization outcome is dropped.
        if (initializationCallback != null) {
            initializationCallback.onInitialized();
        }
    }

    @NativeAccessible
    protected void initializationError(int errorCode, String errorMessage) {
        if (initializationCallback != null) {
            initializationCallback.onError(errorCode, errorMessage);
        }
    }

    /**
     * The two arrays hold keys and values in turn: {"name", "car"} is name=car.
     */
    @NativeAccessible
    protected void receivedResponse(boolean recognized, String[] targetInformations, String[] metadata) {
        listener.onResponse(new CloudRecognitionServiceResponse(recognized, toMap(targetInformations), toMap(metadata)));
    }

    @NativeAccessible
    protected void responseError(int errorCode, String errorMessage) {
        listener.onError(errorCode, errorMessage);
    }

    @NativeAccessible
    protected void interrupted(int suggestedInterval) {
        interruptionListener.onInterruption(suggestedInterval);
    }

    private static Map<String, String> toMap(String[] keysAndValues) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        // Pairs are read only while a value follows its key: {"name", "car", "x"} gives
        // {name=car}, an empty array gives an empty map, and a repeated key keeps its last value.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
