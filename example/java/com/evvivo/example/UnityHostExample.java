/*
 * Drives EvvivoActivity the way a Unity host would, inside a Robolectric test. It prepares the
 * environment through BridgeTestSupport, starts the bridge, loads a target collection file, builds
 * an image tracker from it, then stops and destroys the SDK. Between steps, frames() renders
 * frames and runs the main looper, and printLogs() echoes the new log lines. Both share the
 * printedLogs cursor, so each line prints once. It ends by printing what OpenSettings reports
 * about the camera and the intent its Open() starts.
 */
package com.evvivo.example;

import android.app.Activity;
import android.content.Intent;

import com.evvivo.unity.BridgeTestSupport;
import com.evvivo.unity.EvvivoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.List;

import ca.velmenia.opensettings.OpenSettings;

/**
 * Plays Unity's part on an Android stand-in (Robolectric): starts the bridge, loads a target
 * collection, tracks its images for a few frames, then asks OpenSettings about the camera. Every
 * message the bridge sends to Unity, and what the native core stand-in logs, is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * Only lines with these tags are echoed. Lines with other tags are skipped but still move the
     * cursor past them.
     */
    private static final List<String> SHOWN_TAGS = Arrays.asList("Unity", "EvvivoCore");
    /**
     * Index of the next ShadowLog entry to look at. It only grows, so no entry is printed twice
     * across calls.
     */
    private int printedLogs = 0;

    private void printLogs() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; printedLogs < logs.size(); printedLogs++) {
            ShadowLog.LogItem item = logs.get(printedLogs);
            if (SHOWN_TAGS.contains(item.tag)) {
                System.out.println("  [" + item.tag + "] " + item.msg);
            }
        }
    }

    /**
     * Each frame draws at 1280x720, gives other threads 50 ms, then idles the main looper so tasks
     * posted to the main thread run before the logs are printed.
     */
    private void frames(EvvivoActivity activity, int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            activity.updateAndDraw(1280, 720);
            Thread.sleep(50);
            Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        printLogs();
    }

    @Test
    public void run() throws Exception {
        // What a phone has: a back camera (and a rotation sensor).
        BridgeTestSupport.givePhone();
        // setup() takes the activity through create, start and resume before get() returns it.
        EvvivoActivity activity = Robolectric.buildActivity(EvvivoActivity.class).setup().get();

        System.out.println("Unity starts the bridge:");
        activity.initActivity("example-license-key", "EvvivoManager");
        // Starts at the same 1280x720 size that frames() later draws at.
        activity.startEvvivoNativeSDK(1280, 720);
        frames(activity, 2);

        File collection = File.createTempFile("targets", ".txt");
        try (FileWriter writer = new FileWriter(collection)) {
            // Two lines, one per target. Each holds a name and two numbers, and the first also
            // carries a key=value pair.
            writer.write("poster 1.0 0.75 artist=example\nticket 0.5 0.25\n");
        }
        System.out.println("Unity loads " + collection + " and tracks its images:");
        activity.instantiateTargetCollectionResource(collection.getPath(), 1);
        frames(activity, 1);
        activity.instantiateImageTrackerWithTargetCollectionResource("", "", 2, 2, 1);
        frames(activity, 3);
        System.out.println("getTrackedTargets: " + activity.getTrackedTargets());
        System.out.println("getTargetIDs: " + Arrays.toString(activity.getTargetIDs()));
        // Copies the first 16 floats, one 4x4 matrix, out of the array holding the matrices.
        System.out.println("first model view matrix: " + Arrays.toString(Arrays.copyOf(activity.getModelViewMatrices(), 16)));

        System.out.println("Unity stops and destroys the SDK:");
        activity.stopEvvivoNativeSDK();
        activity.destroyEvvivoNativeSDK();
        printLogs();

        System.out.println("Unity asks OpenSettings:");
        OpenSettings.Instance().SetContext(activity);
        System.out.println("CanAccessCamera: " + OpenSettings.Instance().CanAccessCamera());
        OpenSettings.Instance().Open();
        // SetContext gave OpenSettings this activity, so the intent that Open() started is
        // recorded on this activity's shadow. The result is null if nothing was started.
        Intent started = Shadows.shadowOf((Activity) activity).getNextStartedActivity();
        System.out.println("Open started: " + started.getAction() + " " + started.getData());
    }
}
