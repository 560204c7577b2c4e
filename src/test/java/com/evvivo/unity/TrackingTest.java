/*
 * Drives the activity through the calls a Unity script makes and checks both the return values and
 * the messages sent back to Unity, gathered by method name. Loading, recognition and tracking
 * results appear only after engine steps run, so each test issues requests, then steps, then
 * asserts. Target collections and the cloud folder are small text files in a temporary folder,
 * each line a target name optionally followed by scales or metadata. The final tests check through
 * reflection that ids stay reserved until they are freed and that a second tracker is refused
 * while one exists.
 */
package com.evvivo.unity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.evvivo.EvvivoSDK;
import com.evvivo.tracker.CloudTracker;
import com.evvivo.tracker.TrackerManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Tracking as a Unity script drives it (collections, image, cloud, object and instant tracking,
 * screen picking), with the native tracking stand-in answering at each engine step; then the
 * bridge's rules for ids and trackers.
 */
public class TrackingTest extends BridgeTestSupport {
    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so files and ids never leak
     * between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Paths such as "cloud/books" need their subfolder created first with newFolder, or the write
     * fails.
     */
    private File collection(String name, String... lines) throws IOException {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), Arrays.asList(lines));
        return file;
    }

    /** Engine steps, as Unity's render loop calls them. */
    private void steps(int count) {
        // Each call is one render step at a 640x480 viewport, and several stages advance by only
        // one step each.
        for (int i = 0; i < count; i++) {
            activity.updateAndDraw(640, 480);
        }
    }

    @Test
    public void targetCollectionLoadsFailsAndIsDestroyed() throws IOException {
        startWithCamera();
        File file = collection("targets.wtc", "poster 2 1");
        activity.instantiateTargetCollectionResource(file.getPath(), 1);
        activity.instantiateTargetCollectionResource(folder.getRoot() + "/missing.wtc", 2);
        // Instantiation alone sends nothing, because loading is reported from the next step.
        assertTrue(messages("TargetCollectionResourceInitialized").isEmpty());

        steps(1);
        assertEquals(Collections.singletonList("1"), messages("TargetCollectionResourceInitialized"));
        assertEquals(Collections.singletonList("1000|The target collection file://" + folder.getRoot()
                + "/missing.wtc is missing, unreadable or empty|2"), messages("TargetCollectionResourceFailed"));

        activity.destroyTargetCollectionResource(1);
        // Destroying the only resource leaves the activity's private map empty, which is read
        // reflectively.
        assertTrue(((Map<?, ?>) field(activity, "mTargetCollectionResources")).isEmpty());
    }

    @Test
    public void imageTargetsAreRecognizedTrackedAndLost() throws IOException {
        startWithCamera();
        activity.instantiateTargetCollectionResource(collection("c.wtc", "a 0.5 2", "", "b", "c").getPath(), 1);
        activity.instantiateImageTrackerWithTargetCollectionResource("a", "a||10", 2, 2, 1);
        steps(4); // collection loaded, tracker loaded, recognized, tracked
        assertEquals(1, messages("ImageTrackerFinishedLoading").size());
        assertEquals("a||b", activity.getTrackedTargets());
        assertArrayEquals(new long[]{1, 3}, activity.getTargetIDs());
        float[] views = activity.getModelViewMatrices();
        // Translations sit at floats 12 to 14 of each 16-float slot: a at (0, 0, -1) and b at
        // (0.3, 0, -1). The targets are therefore 0.3 apart, and the camera is sqrt(0.09 + 1) =
        // sqrt(1.09) from b.
        assertArrayEquals(new float[]{0, 0, -1, 0.3f, 0, -1}, new float[]{views[12], views[13], views[14], views[28], views[29], views[30]}, 1e-6f);
        float[] projection = activity.getProjectionMatrix();
        // For a perspective matrix, element 5 divided by element 0 equals the viewport's aspect
        // ratio, 640/480, and element 11 of -1 carries the perspective divide.
        assertEquals(640f / 480f, projection[5] / projection[0], 1e-5f);
        assertEquals(-1f, projection[11], 0f);
        // a's scales come from its line "a 0.5 2", and b's line has none, so b reads 1.
        assertEquals(0.5f, activity.getTargetScale("a", 1, 0), 0f);
        assertEquals(2f, activity.getTargetScale("a", 1, 1), 0f);
        assertEquals(1f, activity.getTargetScale("b", 3, 0), 0f);
        assertEquals(0.3f, activity.computeDistanceBetweenTargets("a", 1, "b", 3), 1e-6f);
        assertEquals((float) Math.sqrt(1.09), activity.computeCameraDistanceToTarget("b", 3), 1e-6f);

        activity.stopExtendedTracking();
        // Stopping extended tracking leaves two quality reports for a, the last of them 0.
        assertEquals(Arrays.asList("a|2", "a|0"), messages("UpdateExtendedTrackingQualityForTarget"));

        activity.stopEvvivoNativeSDK();
        // Once the SDK is stopped, both distance queries answer -1 instead of a length.
        assertEquals(-1f, activity.computeDistanceBetweenTargets("a", 1, "b", 3), 0f);
        assertEquals(-1f, activity.computeCameraDistanceToTarget("a", 1), 0f);
        activity.destroyImageTracker();
        assertEquals("", activity.getTrackedTargets());
        assertNull(field(activity, "mImageTracker"));
    }

    @Test
    public void cloudServiceRecognizesFromALocalFolder() throws IOException {
        startWithCamera();
        File cloud = folder.newFolder("cloud");
        collection("cloud/books", "a author=ann year=2001");
        activity.instantiateCloudRecognitionService("token", "books", 2, "file://" + cloud, 5);
        // An empty server address under id 6 fails with the no-network error shown below.
        activity.instantiateCloudRecognitionService("token", "books", 0, "", 6);
        // Recognition is requested before any step has initialised service 5, so it fails with the
        // not-initialized error.
        activity.recognize(5);
        steps(1);
        assertEquals("2003|The cloud recognition service is not initialized|5", awaitMessage("CloudRecognitionServiceResponseFailed"));
        assertEquals(Collections.singletonList("5"), messages("CloudRecognitionServiceInitialized"));
        assertEquals("2000|The cloud recognition server europe cannot be reached: no network connection|6",
                awaitMessage("CloudRecognitionServiceFailed"));

        activity.recognize(5);
        activity.recognize(5);
        // Replies use "|||" between sections and "||" between metadata pairs. The first request
        // matches a with its author and year, and the second identical request reports false.
        assertEquals(Arrays.asList("5|||true|||name|a|||author|ann||year|2001", "5|||false"),
                messages("CloudRecognitionServiceResponseSuccessful"));

        activity.instantiateImageTrackerWithCloudRecognitionService("", "", 2, 5);
        steps(3);
        assertEquals(1, messages("ImageTrackerFinishedLoading").size());
        assertEquals("a", activity.getTrackedTargets());

        activity.startContinuousRecognition(0.1, 5);
        // Asking for 0.1 s brings back an interruption carrying 500.0 for id 5, so the test waits
        // 550 ms between the rounds it expects.
        assertEquals(Collections.singletonList("500.0|5"), messages("CloudRecognitionServiceResponseInterruption"));
        steps(1);
        // One step sends one more response, and a second comes only after the 550 ms wait. After
        // stopRecognition the count stays at 3 despite another wait and step.
        assertEquals(2, messages("CloudRecognitionServiceResponseSuccessful").size());
        sleep(550);
        steps(1);
        assertEquals(3, messages("CloudRecognitionServiceResponseSuccessful").size());
        activity.stopContinuousRecognition(5);
        sleep(550);
        steps(1);
        assertEquals(3, messages("CloudRecognitionServiceResponseSuccessful").size());
    }

    @Test
    public void objectTargetsHaveNamesAndThreeScales() throws IOException {
        startWithCamera();
        // car's line gives three scales, and bike's line gives none.
        activity.instantiateTargetCollectionResource(collection("o.wtc", "car 1 2 3", "bike").getPath(), 1);
        activity.instantiateObjectTrackerWithTargetCollectionResource(1);
        steps(4);
        assertEquals(1, messages("ObjectTrackerFinishedLoading").size());
        assertEquals("car", activity.getTrackedTargets());
        // Only car is tracked, with id 0, placed one unit in front of the camera at z = -1.
        assertArrayEquals(new long[]{0}, activity.getTargetIDs());
        assertEquals(3f, activity.getTargetScale("car", 0, 2), 0f);
        assertEquals(-1f, activity.getModelViewMatrices()[14], 0f);
        activity.stopEvvivoNativeSDK();
        activity.destroyObjectTracker();
        assertEquals("", activity.getTrackedTargets());
    }

    /**
     * Returns the length of the translation column of the first model-view slot, which is the
     * target's distance from the camera.
     */
    private float translationLength() {
        float[] view = activity.getModelViewMatrices();
        return (float) Math.sqrt(view[12] * view[12] + view[13] * view[13] + view[14] * view[14]);
    }

    @Test
    public void instantTrackerInitializesAndTracksAtTheDeviceHeight() {
        startWithCamera();
        activity.instantiateInstantTracker(1.5f, 0);
        steps(1);
        assertEquals("instant_target", activity.getTrackedTargets());
        // Right after instantiation the instant target already sits 1.5 away, the device height
        // passed in.
        assertEquals(1.5f, translationLength(), 1e-6f);

        activity.setState(1);
        assertEquals(Collections.singletonList("1"), messages("InstantTrackerChangedState"));
        // A new height of 2 takes effect on the next step, so the distance grows from 1.5 to 2.
        activity.setDeviceHeightAboveGround(2f);
        steps(1);
        assertEquals("instant_target", activity.getTrackedTargets());
        assertEquals(2f, translationLength(), 1e-6f);
        activity.destroyInstantTracker();
        assertEquals("", activity.getTrackedTargets());
    }

    @Test
    public void screenPickHitsTheGroundPlaneOnlyWhileTracking() {
        startWithCamera();
        activity.instantiateInstantTracker(1.5f, 0);
        activity.convertScreenCoordinate(320, 240);
        // Before setState(1) a screen pick fails, echoing the coordinates with five decimals.
        assertEquals("320.00000|240.00000", awaitMessage("ScreenCoordinateConversionFailed"));
        activity.setState(1);
        steps(1);
        // Toward where the world's down (the view matrix's y column, negated) shows on the screen,
        // and away from it, above the horizon.
        float[] view = activity.getModelViewMatrices(), projection = activity.getProjectionMatrix();
        // In a 640x480 view, half the width times projection[0] times the view's y column entry
        // gives the pixel offset of the world's up direction on screen. Subtracting it in x and
        // adding it in y moves toward the ground.
        float dx = 320 * projection[0] * view[4], dy = 240 * projection[5] * view[5];
        activity.convertScreenCoordinate(320 - dx, 240 + dy);
        activity.convertScreenCoordinate(320 + dx, 240 - dy);
        String[] hit = awaitMessage("ScreenCoordinateConversionSuccessful").split("\\|");
        // The ground hit carries five fields, the last equal to the device height, 1.5.
        assertEquals(5, hit.length);
        assertEquals(1.5f, Float.parseFloat(hit[4]), 1e-4f);
        // The two failures are the pick made before tracking and the point above the horizon.
        assertEquals(2, awaitMessages("ScreenCoordinateConversionFailed", 2).size());
    }

    @Test
    public void aDestroyedCloudTrackerLeavesTheTrackersPausedWithTheSdk() {
        startWithCamera();
        TrackerManager trackerManager = ((EvvivoSDK) field(activity, "mEvvivoSDK")).getTrackerManager();
        CloudTracker tracker = trackerManager.create2dCloudTracker("key", "collection");
        List<?> pausedWithTheSdk = field(trackerManager, "trackers");
        // Creating a cloud tracker puts it in that list, and destroying it empties the same list
        // instance again.
        assertEquals(Collections.singletonList(tracker), pausedWithTheSdk);

        trackerManager.destroyTracker(tracker);
        assertTrue(pausedWithTheSdk.isEmpty());
    }

    @Test
    public void idsAreUniqueUntilFreedAndOneTrackerRunsAtATime() throws IOException {
        startWithCamera();
        File file = collection("t.wtc", "a");
        Map<?, ?> resources = field(activity, "mTargetCollectionResources");
        activity.instantiateTargetCollectionResource(file.getPath(), 1);
        Object first = resources.get(1L);
        // Reusing id 1 is ignored, so the first resource stays in the map and only one initialized
        // message is sent for 1.
        activity.instantiateTargetCollectionResource(file.getPath(), 1);
        activity.instantiateTargetCollectionResource(folder.getRoot() + "/none.wtc", 2);
        activity.instantiateImageTrackerWithTargetCollectionResource("", "", 1, 2, 2);
        activity.instantiateTargetCollectionResource(file.getPath(), 3);
        // Id 3 is created and destroyed before any step, so no initialized message ever appears
        // for it.
        activity.destroyTargetCollectionResource(3);
        File cloud = folder.newFolder("cloud");
        collection("cloud/c", "x");
        activity.instantiateCloudRecognitionService("token", "c", 2, "file://" + cloud, 4);
        // The second service under id 4 is ignored, so its empty token produces no failure.
        activity.instantiateCloudRecognitionService("", "c", 2, "file://" + cloud, 4);
        steps(2);
        assertSame(first, resources.get(1L));
        assertEquals(Collections.singletonList("1"), messages("TargetCollectionResourceInitialized"));
        assertEquals(Collections.singletonList("4"), messages("CloudRecognitionServiceInitialized"));
        assertTrue(messages("CloudRecognitionServiceFailed").isEmpty());
        // The image tracker on the failed resource 2 reports the collection error, prefixed with
        // 1000.
        assertTrue(messages("ErrorLoadingImageTracker").get(0).startsWith("1000|The target collection file://"));
        activity.destroyImageTracker();

        // Id 2 is accepted again after its load failed and its tracker was destroyed.
        activity.instantiateTargetCollectionResource(file.getPath(), 2);
        steps(1);
        assertEquals(Arrays.asList("1", "2"), messages("TargetCollectionResourceInitialized"));

        activity.instantiateImageTrackerWithTargetCollectionResource("", "", 1, 2, 1);
        Object imageTracker = field(activity, "mImageTracker");
        activity.instantiateObjectTrackerWithTargetCollectionResource(1);
        activity.instantiateInstantTracker(1, 0);
        activity.instantiateImageTrackerWithCloudRecognitionService("", "", 2, 4);
        // While the image tracker exists, the object, instant and second image requests are all
        // dropped.
        assertSame(imageTracker, field(activity, "mImageTracker"));
        assertNull(field(activity, "mObjectTracker"));
        assertNull(field(activity, "mInstantTracker"));
        steps(3);
        assertEquals(1, messages("ImageTrackerFinishedLoading").size());
        assertEquals("a", activity.getTrackedTargets());
        activity.destroyImageTracker();
        // Once the image tracker is destroyed, an instant tracker can be created.
        activity.instantiateInstantTracker(1, 0);
        assertNotNull(field(activity, "mInstantTracker"));
    }
}
