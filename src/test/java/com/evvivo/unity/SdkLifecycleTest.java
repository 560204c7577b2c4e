/*
 * Follows the SDK and its camera through the activity lifecycle and the Unity bridge. It covers
 * opening at the start, closing on pause and stop, reopening on resume and after destroy, failure
 * reports, a camera open that arrives late, motion listener removal, the texture id hand-off,
 * projection sizing and build information. Each test relies on BridgeTestSupport for the phone,
 * the launch and the waits on logged messages.
 */
package com.evvivo.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Looper;

import com.evvivo.common.services.sensors.internal.DeviceMotionListener;
import com.evvivo.common.services.sensors.internal.DeviceMotionService;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.atomic.AtomicInteger;

public class SdkLifecycleTest extends BridgeTestSupport {

    /**
     * Counts the lines under the core's log tag that contain the text, so logging something twice
     * shows up as 2.
     */
    private static long coreLogs(String text) {
        return ShadowLog.getLogsForTag("EvvivoCore").stream().filter(item -> item.msg.contains(text)).count();
    }

    @Test
    public void theCameraOpensWithTheSdkAndFollowsTheActivityLifecycle() {
        startWithCamera();
        assertEquals(1, activity.getCaptureDevicePosition());
        // The key given at init is refused exactly once, and the camera still opens.
        assertEquals(1, coreLogs("License key refused"));

        controller.pause();
        // Pausing closes the camera at once, so the position reads 0 before resume brings a second
        // OnCameraOpen.
        assertEquals(0, activity.getCaptureDevicePosition());
        controller.resume();
        awaitMessages("OnCameraOpen", 2);

        activity.stopEvvivoNativeSDK();
        assertEquals(0, activity.getCaptureDevicePosition());

        // A new SDK after destroy starts again; the usage report goes out once per device.
        activity.destroyEvvivoNativeSDK();
        activity.startEvvivoNativeSDK(640, 480);
        awaitMessages("OnCameraOpen", 3);
        // The SDK started twice in this test, but the usage report line was logged once.
        assertEquals(1, coreLogs("Usage report"));
    }

    @Test
    public void aDisconnectedCameraReportsFailureAndOpensAgainOnResume() {
        startWithCamera();
        // The disconnect arrives on the camera's own thread, which the reset then stops.
        shadowOf((CameraManager) context().getSystemService(Context.CAMERA_SERVICE)).triggerDisconnect();
        // The failure message carries an empty value.
        assertEquals("", awaitMessage("OnCameraFailure"));

        controller.pause();
        controller.resume();
        awaitMessages("OnCameraOpen", 2);
    }

    @Test
    public void anOpenThatArrivesAfterTheStopIsClosedAgain() throws Exception {
        startWithCamera();
        // Taken before the stop, so the same callback can be given an open after the controller
        // has stopped.
        CameraDevice.StateCallback callback = field(cameraController(), "cameraStateCallback");
        activity.stopEvvivoNativeSDK();

        // The open that the stop overtook.
        CameraManager cameraManager = (CameraManager) context().getSystemService(Context.CAMERA_SERVICE);
        cameraManager.openCamera("0", callback, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The shadow keeps the last device it handed out, and the controller's callback must have
        // closed it.
        CameraDevice lateDevice = field(shadowOf(cameraManager), "lastDevice");
        assertTrue(field(Shadow.extract(lateDevice), "closed"));
    }

    @Test
    public void aMotionListenerHearsTheDeviceOnlyUntilItIsRemoved() {
        startWithCamera();
        DeviceMotionService motion = (DeviceMotionService) service(DeviceMotionService.SERVICE_NAME);
        CountingMotionListener kept = new CountingMotionListener(), removed = new CountingMotionListener();
        motion.addListener(kept);
        controller.pause();
        motion.addListener(removed);
        // kept was added before the pause and removed while paused, so both must survive the
        // sensor restart on resume.
        controller.resume();

        // Added and removed on this thread while the sensor worker dispatches.
        for (long end = System.currentTimeMillis() + 300; System.currentTimeMillis() < end; ) {
            // Adds and removes the listener for 300 ms while the sensor worker dispatches on its
            // own thread.
            motion.removeListener(removed);
            motion.addListener(removed);
        }
        motion.removeListener(removed);
        // The 50 ms let a dispatch already under way finish before the count is taken; over the
        // next 100 ms, removed must hear nothing while kept still hears rotations.
        sleep(50);
        int heard = removed.rotations.get(), keptHeard = kept.rotations.get();
        sleep(100);
        assertEquals(heard, removed.rotations.get());
        assertTrue(kept.rotations.get() > keptHeard);
    }

    private static final class CountingMotionListener implements DeviceMotionListener {
        /**
         * Atomic because the sensor worker increments it while the test thread reads it.
         */
        final AtomicInteger rotations = new AtomicInteger();

        @Override
        public void onAccuracyChanged(int accuracy) {
        }

        @Override
        public void onDeviceOrientationChanged(float[] matrix) {
        }

        @Override
        public void onDeviceRotationChanged(float[] matrix) {
            rotations.incrementAndGet();
        }
    }

    @Test
    public void withoutACameraTheStartReportsFailure() {
        launch();
        activity.initActivity("no-key", GAME_OBJECT);
        activity.startEvvivoNativeSDK(640, 480);

        assertEquals("", awaitMessage("OnCameraFailure"));
        // Without givePhone there is no camera, so only the failure is sent.
        assertTrue(messages("OnCameraOpen").isEmpty());
    }

    @Test
    public void theTextureIdReachesTheCameraBeforeAndAfterTheStart() {
        givePhone();
        launch();
        // An id set before init must still reach the controller when the camera opens.
        activity.setRenderTargetTextureId(5);
        activity.initActivity("no-key", GAME_OBJECT);
        activity.startEvvivoNativeSDK(640, 480);
        awaitMessage("OnCameraOpen");
        assertEquals(5, (int) field(cameraController(), "textureId"));

        // Later ids go straight to the running controller.
        activity.setRenderTargetTextureId(9);
        assertEquals(9, (int) field(cameraController(), "textureId"));
    }

    @Test
    public void updateAndDrawHandsTheSurfaceSizeToTheCore() {
        startWithCamera();
        activity.instantiateInstantTracker(1.5f, 0f);
        activity.updateAndDraw(640, 480);
        float[] projection = activity.getProjectionMatrix();
        // In a perspective projection, element 0 is element 5 divided by the aspect, so their
        // ratio gives back width over height: 640/480 ≈ 1.333 here, then 0.75 for the portrait
        // call.
        assertEquals(640f / 480f, projection[5] / projection[0], 1e-4f);

        activity.updateAndDraw(480, 640);
        projection = activity.getProjectionMatrix();
        assertEquals(480f / 640f, projection[5] / projection[0], 1e-4f);
    }

    @Test
    public void buildInformationComesFromTheCore() {
        launch();
        // The message argument prints the actual string if it fails to match; the fields are
        // joined by ||, and the second must look like a yyyy-mm-dd date.
        assertTrue(activity.getSDKBuildInformation(), activity.getSDKBuildInformation().matches("stand-in\\|\\|\\d{4}-\\d\\d-\\d\\d\\|\\|1\\|\\|1\\.0\\.0"));
    }
}
