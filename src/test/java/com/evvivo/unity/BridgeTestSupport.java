package com.evvivo.unity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.media.ImageReader;
import android.os.Looper;
import android.util.Size;
import android.util.SizeF;
import android.view.Surface;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the parts of Android's device and of Unity for the bridge's tests: a phone with a back
 * camera and a rotation sensor, EvvivoActivity launched by Robolectric, and the messages that the
 * Unity stand-in logs. Every test class shares this one Robolectric configuration, so that the
 * native libraries load once.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTestSupport {
    protected static final String GAME_OBJECT = "Tracker";
    private static final long TIMEOUT_MS = 5000;

    protected ActivityController<EvvivoActivity> controller;
    protected EvvivoActivity activity;

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A back camera offering the given YUV sizes (640x480 and 1280x720 when none are given), with
     * manual focus, 4x digital zoom, a 4000x3000 sensor and a gyroscope-backed rotation sensor.
     */
    public static void givePhone(Size... yuvSizes) {
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : yuvSizes.length == 0 ? new Size[]{new Size(640, 480), new Size(1280, 720)} : yuvSizes) {
            map.addOutputSize(ImageFormat.YUV_420_888, size);
        }
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        shadow.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(4.8f, 3.6f));
        shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[]{4.0f});
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4.0f);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        shadow.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10.0f);
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[]{CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR});
        shadowOf((CameraManager) context().getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);

        shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE, true);
        shadowOf((SensorManager) context().getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
    }

    protected EvvivoActivity launch() {
        controller = Robolectric.buildActivity(EvvivoActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /**
     * Launches the activity and starts the SDK as a Unity script does, and waits for the camera.
     */
    protected EvvivoActivity startWithCamera() {
        givePhone();
        launch();
        activity.initActivity("no-key", GAME_OBJECT);
        activity.startEvvivoNativeSDK(640, 480);
        awaitMessage("OnCameraOpen");
        return activity;
    }

    @After
    public void stopSdk() {
        if (activity != null) {
            activity.stopEvvivoNativeSDK();
            activity.destroyEvvivoNativeSDK();
            controller.pause().stop().destroy();
        }
    }

    /**
     * The values of every message of this name that the activity sent to Unity so far.
     */
    protected static List<String> messages(String method) {
        String prefix = GAME_OBJECT + "." + method + "(";
        List<String> values = new ArrayList<>();
        for (ShadowLog.LogItem item : new ArrayList<>(ShadowLog.getLogsForTag(UnityPlayer.TAG))) {
            if (item.msg.startsWith(prefix)) {
                values.add(item.msg.substring(prefix.length(), item.msg.length() - 1));
            }
        }
        return values;
    }

    /**
     * Waits for the first message of this name, running the main looper meanwhile.
     */
    protected static String awaitMessage(String method) {
        return awaitMessages(method, 1).get(0);
    }

    /**
     * Waits until this many messages of this name came, running the main looper meanwhile.
     */
    protected static List<String> awaitMessages(String method, int count) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (messages(method).size() < count) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("No " + method + " message; logged: " + ShadowLog.getLogsForTag(UnityPlayer.TAG));
            }
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
        return messages(method);
    }

    protected static void sleep(long milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    protected static <T> T field(Object object, String name) {
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(object);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("No field " + name + " in " + object.getClass());
    }

    /**
     * The camera's open ImageReader, reached the way the SDK holds it.
     */
    protected ImageReader cameraImageReader() {
        return field(cameraController(), "imageReader");
    }

    /**
     * The SDK's service of this name, as its service manager holds it.
     */
    protected Object service(String name) {
        Object sdkInternal = field(field(activity, "mEvvivoSDK"), "sdkInternal");
        java.util.Map<?, ?> services = field(field(sdkInternal, "serviceManager"), "services");
        return services.get(name);
    }

    /**
     * The Camera2Controller of the SDK's camera service.
     */
    protected Object cameraController() {
        return field(service("camera"), "cameraController");
    }

    /**
     * Writes one frame into the camera's ImageReader; YuvSurfaceImageShadow fills its planes.
     */
    protected void deliverCameraFrame() {
        Surface surface = cameraImageReader().getSurface();
        Canvas canvas = surface.lockCanvas(null);
        surface.unlockCanvasAndPost(canvas);
    }
}
