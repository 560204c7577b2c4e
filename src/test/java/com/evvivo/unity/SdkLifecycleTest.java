package com.evvivo.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class SdkLifecycleTest extends BridgeTestSupport {

    private static long coreLogs(String text) {
        return ShadowLog.getLogsForTag("EvvivoCore").stream().filter(item -> item.msg.contains(text)).count();
    }

    @Test
    public void theCameraOpensWithTheSdkAndFollowsTheActivityLifecycle() {
        startWithCamera();
        assertEquals(1, activity.getCaptureDevicePosition());
        assertEquals(1, coreLogs("License key refused"));

        controller.pause();
        assertEquals(0, activity.getCaptureDevicePosition());
        controller.resume();
        awaitMessages("OnCameraOpen", 2);

        activity.stopEvvivoNativeSDK();
        assertEquals(0, activity.getCaptureDevicePosition());

        // A new SDK after destroy starts again; the usage report goes out once per device.
        activity.destroyEvvivoNativeSDK();
        activity.startEvvivoNativeSDK(640, 480);
        awaitMessages("OnCameraOpen", 3);
        assertEquals(1, coreLogs("Usage report"));
    }

    @Test
    public void withoutACameraTheStartReportsFailure() {
        launch();
        activity.initActivity("no-key", GAME_OBJECT);
        activity.startEvvivoNativeSDK(640, 480);

        assertEquals("", awaitMessage("OnCameraFailure"));
        assertTrue(messages("OnCameraOpen").isEmpty());
    }

    @Test
    public void theTextureIdReachesTheCameraBeforeAndAfterTheStart() {
        givePhone();
        launch();
        activity.setRenderTargetTextureId(5);
        activity.initActivity("no-key", GAME_OBJECT);
        activity.startEvvivoNativeSDK(640, 480);
        awaitMessage("OnCameraOpen");
        assertEquals(5, (int) field(cameraController(), "textureId"));

        activity.setRenderTargetTextureId(9);
        assertEquals(9, (int) field(cameraController(), "textureId"));
    }

    @Test
    public void updateAndDrawHandsTheSurfaceSizeToTheCore() {
        startWithCamera();
        activity.instantiateInstantTracker(1.5f, 0f);
        activity.updateAndDraw(640, 480);
        float[] projection = activity.getProjectionMatrix();
        assertEquals(640f / 480f, projection[5] / projection[0], 1e-4f);

        activity.updateAndDraw(480, 640);
        projection = activity.getProjectionMatrix();
        assertEquals(480f / 640f, projection[5] / projection[0], 1e-4f);
    }

    @Test
    public void buildInformationComesFromTheCore() {
        launch();
        assertTrue(activity.getSDKBuildInformation(), activity.getSDKBuildInformation().matches("stand-in\\|\\|\\d{4}-\\d\\d-\\d\\d\\|\\|1\\|\\|1\\.0\\.0"));
    }
}
