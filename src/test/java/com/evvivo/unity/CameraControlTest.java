/*
 * Drives the camera controls that EvvivoActivity exposes to the bridge, on the phone from
 * givePhone. It checks them both through the activity's getters and through the capture request
 * the camera controller is building, which it reads by reflection. It also covers choosing a
 * resolution before the start and the sizes that getCameraInfo reports.
 */
package com.evvivo.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.util.Size;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class CameraControlTest extends BridgeTestSupport {

    /**
     * Reads the controller's live request builder, so the value is what the next capture request
     * would carry.
     */
    private <T> T request(CaptureRequest.Key<T> key) {
        CaptureRequest.Builder builder = field(cameraController(), "requestBuilder");
        return builder.get(key);
    }

    @Test
    public void controlsSetAndReadBackThroughTheBridgesCodes() {
        startWithCamera();
        // On this phone the started camera reports position 1 and focus mode 2.
        assertEquals(1, activity.getCaptureDevicePosition());
        assertEquals(2, activity.getCaptureFocusMode());
        activity.setCaptureFocusMode(1);
        assertEquals(1, activity.getCaptureFocusMode());
        activity.setCaptureFocusMode(0);
        assertEquals(0, activity.getCaptureFocusMode());
        assertTrue(activity.isManualFocusAvailable());
        assertEquals(4f, activity.getCaptureMaxZoomLevel(), 0f);
        activity.setCaptureZoomLevel(2f);
        assertEquals(2f, activity.getCaptureZoomLevel(), 0f);
        activity.setCaptureFlashMode(1);
        assertEquals(1, activity.getCaptureFlashMode());
        activity.setCaptureFlashMode(0);
        assertEquals(0, activity.getCaptureFlashMode());

        // No front camera: the switch reopens nothing.
        activity.setCaptureDevicePosition(2);
        awaitMessage("OnCameraFailure");
        // After the failed switch the position reads 0, not the requested 2.
        assertEquals(0, activity.getCaptureDevicePosition());
    }

    @Test
    public void zoomCropsTheActiveArrayAndFocusDistanceIsClamped() {
        startWithCamera();
        // 4000x3000 active array, max zoom 4, zoom 2: insets 600 and 450 rounded down to 448.
        activity.setCaptureZoomLevel(2f);
        // Width 4000 minus 2 times 600 is 2800, and height 3000 minus 2 times 448 is 2104.
        assertEquals(new Rect(600, 448, 3400, 2552), request(CaptureRequest.SCALER_CROP_REGION));
        // Nine is above the maximum zoom of 4, so the level is clamped to 4.
        activity.setCaptureZoomLevel(9f);
        assertEquals(4f, activity.getCaptureZoomLevel(), 0f);

        // Minimum focus distance 10 diopters: 1 is infinity (0), 0 the closest (10).
        activity.setManualFocusDistance(0.25f);
        // 0.25 maps to 10 times (1 - 0.25), which is 7.5 diopters.
        assertEquals(7.5f, request(CaptureRequest.LENS_FOCUS_DISTANCE), 1e-5f);
        activity.setManualFocusDistance(1.7f);
        // 1.7 is clamped to 1, which gives 0; below, -0.3 is clamped to 0, which gives 10.
        assertEquals(0f, request(CaptureRequest.LENS_FOCUS_DISTANCE), 1e-5f);
        activity.setManualFocusDistance(-0.3f);
        assertEquals(10f, request(CaptureRequest.LENS_FOCUS_DISTANCE), 1e-5f);
    }

    @Test
    public void resolutionIsTakenBeforeTheStartOnly() {
        givePhone();
        launch();
        activity.setCaptureDeviceResolution(1);
        activity.initActivity("no-key", GAME_OBJECT);
        activity.startEvvivoNativeSDK(640, 480);
        awaitMessage("OnCameraOpen");
        // Code 1, set before the start, gives a reader 640 pixels wide.
        assertEquals(640, cameraImageReader().getWidth());

        activity.setCaptureDeviceResolution(2);
        // After the start, the setter only logs a refusal under the plug-in's tag.
        assertTrue(ShadowLog.getLogsForTag("EvvivoUnityPlugin").stream().anyMatch(item -> item.msg.startsWith("Cannot set camera resolution")));
    }

    @Test
    public void cameraInfoGivesOfferedNextBestOrNominalSizes() {
        launch();
        // With no camera registered yet, the answer is a nominal width and height joined by ||.
        assertEquals("1280||720", activity.getCameraInfo(1, 0));
        givePhone(new Size(640, 480), new Size(1280, 960));
        assertEquals("640||480", activity.getCameraInfo(1, 1));
        assertEquals("1920||1080", activity.getCameraInfo(1, 3));
        activity.enableCamera2(true);
        // With Camera2 on, code 3 gives the phone's largest offered size instead of 1920x1080, and
        // code 2 gives the same size.
        assertEquals("1280||960", activity.getCameraInfo(1, 3));
        assertEquals("1280||960", activity.getCameraInfo(1, 2));
        assertFalse(activity.getCameraInfo(2, 1).isEmpty());
    }
}
