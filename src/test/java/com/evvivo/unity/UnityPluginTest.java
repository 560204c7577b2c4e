/*
 * Exercises the native plug-in side through raw memory via sun.misc.Unsafe, because Unity
 * exchanges frames as pointers. A 32-byte block plays the script's frame struct, read as a data
 * pointer at offset 0 and ints for size, width, height and colour space at 8, 12, 16 and 20.
 * Camera frames flow out through getCameraFrame, and Unity's own frames flow in through
 * newCameraFrame and come back presentable after a step. The point cloud is copied into buffers
 * the test allocates. Asynchronous delivery is awaited by idling the main looper in short polls.
 */
package com.evvivo.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evvivo.EvvivoSDK;
import com.evvivo.common.plugins.PluginManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import sun.misc.Unsafe;

/**
 * Unity's native plug-in as Unity's scripts use it: camera frames handed to Unity, Unity's frames
 * handed to the SDK and the point cloud.
 */
public class UnityPluginTest extends BridgeTestSupport {
    /**
     * Unsafe has no public factory, so its singleton is taken from the private theUnsafe field.
     */
    private static final Unsafe MEMORY = unsafe();
    /**
     * JUnit makes a new instance per test, so each test gets its own block, freed in freeFrame.
     */
    private final long frame = MEMORY.allocateMemory(32); // the Unity script's frame struct

    private static Unsafe unsafe() {
        try {
            Field field = Unsafe.class.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            return (Unsafe) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @After
    public void freeFrame() {
        MEMORY.freeMemory(frame);
    }

    /** Polls the condition for up to the given time, running the main looper meanwhile. */
    private static boolean within(long milliseconds, BooleanSupplier condition) {
        // Idles the main looper on every pass so posted work runs, checking every 20 ms and
        // answering false on timeout.
        for (long end = System.currentTimeMillis() + milliseconds; System.currentTimeMillis() < end; sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    private byte dataAt(int offset) {
        // Follows the data pointer stored at offset 0, then reads one byte at the given offset
        // within that data.
        return MEMORY.getByte(MEMORY.getLong(frame) + offset);
    }

    @Test
    public void cameraFramesReachUnityWhileThePluginIsRegistered() {
        startWithCamera();
        activity.registerPlugin(GAME_OBJECT);
        assertFalse(activity.getCameraFrame(frame));

        deliverCameraFrame();
        assertTrue(within(2000, () -> activity.getCameraFrame(frame)));
        // The layout is planar 4:2:0, so a 640x480 frame would hold 307200 Y bytes, a U plane from
        // 307200 and a V plane from 384000, 460800 in all. Reading the byte just before each
        // boundary and the first byte after it shows each plane's value.
        int width = MEMORY.getInt(frame + 12), height = MEMORY.getInt(frame + 16), pixels = width * height;
        assertTrue(pixels > 0);
        assertEquals(pixels * 3 / 2, MEMORY.getInt(frame + 8));
        assertEquals(YuvSurfaceImageShadow.Y, dataAt(pixels - 1));
        assertEquals(YuvSurfaceImageShadow.U, dataAt(pixels));
        assertEquals(YuvSurfaceImageShadow.V, dataAt(pixels * 5 / 4));
        // A delivered frame is handed over once, and the next call answers false.
        assertFalse(activity.getCameraFrame(frame));

        activity.deregisterPlugin();
        deliverCameraFrame();
        // After deregistration a new camera frame never reaches Unity within 500 ms.
        assertFalse(within(500, () -> activity.getCameraFrame(frame)));
        assertTrue(messages("ErrorRegisteringPlugin").isEmpty());
    }

    @Test
    public void registeringAMissingLibraryOrPluginReportsAnError() {
        startWithCamera();
        PluginManager plugins = ((EvvivoSDK) field(activity, "mEvvivoSDK")).getPluginManager();
        List<String> errors = new ArrayList<>();
        // Each failure arrives as "code|message" through the callback, one per bad name.
        PluginManager.PluginErrorCallback callback = (code, message) -> errors.add(code + "|" + message);
        plugins.registerNativePlugins("NoSuchLibrary", "UnityPlugin", callback);
        plugins.registerNativePlugins("UnityPlugin", "NoSuchPlugin", callback);
        assertEquals(2, errors.size());
        assertTrue(errors.get(0), errors.get(0).contains("NoSuchLibrary"));
        assertTrue(errors.get(1), errors.get(1).contains("NoSuchPlugin"));
    }

    @Test
    public void unityFramesGoToTheSdkAndBecomePresentable() {
        startWithCamera();
        activity.registerInputPlugin();
        // The second registration only logs, and exactly one such log line is expected.
        activity.registerInputPlugin();
        assertEquals(1, ShadowLog.getLogsForTag("EvvivoUnityPlugin").stream()
                .filter(item -> item.msg.equals("Input plugin already registered")).count());
        activity.registerPlugin(GAME_OBJECT);
        assertEquals(-1, activity.getPresentableInputFrameIndex());

        // A 4x2 frame of 12 bytes numbered 1 to 12 is sent as frame index 5 with colour space 1.
        activity.setFrameSize(4, 2);
        activity.setFrameColorSpace(1);
        long unityFrame = MEMORY.allocateMemory(12);
        for (int i = 0; i < 12; i++) {
            MEMORY.putByte(unityFrame + i, (byte) (i + 1));
        }
        activity.newCameraFrame(5, 12, unityFrame);
        // The buffer is freed right after the call, yet later checks still expect its bytes, so
        // the bridge must not keep this pointer.
        MEMORY.freeMemory(unityFrame);
        // The frame becomes presentable only after an engine step.
        assertEquals(-1, activity.getPresentableInputFrameIndex());
        activity.updateAndDraw(640, 480);
        assertEquals(5, activity.getPresentableInputFrameIndex());

        assertTrue(activity.getCameraFrame(frame));
        assertEquals(12, MEMORY.getInt(frame + 8));
        assertEquals(4, MEMORY.getInt(frame + 12));
        assertEquals(2, MEMORY.getInt(frame + 16));
        assertEquals(1, MEMORY.getInt(frame + 20));
        assertEquals(1, dataAt(0));
        assertEquals(12, dataAt(11));

        activity.stopEvvivoNativeSDK();
        // Stopping with the input plugin registered releases the camera once.
        assertEquals(1, messages("OnCameraReleased").size());
        activity.deregisterInputPlugin();
        controller.resume();
        assertTrue(within(2000, () -> messages("OnCameraOpen").size() == 2));
        activity.stopEvvivoNativeSDK();
        // After deregistering, a resume reopens the camera, but stopping again adds no second
        // release message.
        assertEquals(1, messages("OnCameraReleased").size());
    }

    @Test
    public void pointCloudIsHandedToUnityAndCleared() {
        startWithCamera();
        activity.instantiateInstantTracker(1.5f, 0);
        activity.setState(1);
        activity.updateAndDraw(640, 480);
        activity.registerPlugin(GAME_OBJECT);
        activity.requestPointCloud();
        // The reply is "count|address" of the native point buffer, valid only while tracking.
        String[] reply = awaitMessage("PointCloudRequestFinished").split("\\|");
        int count = Integer.parseInt(reply[0]);
        long cloud = Long.parseLong(reply[1]);
        assertTrue(count > 1);

        // Each point takes three floats (12 bytes) and one int index (4 bytes).
        long coordinates = MEMORY.allocateMemory(count * 12L), indices = MEMORY.allocateMemory(count * 4L);
        // -7 marks the last index slot, and since only count - 1 points are requested, that slot
        // must stay unwritten.
        MEMORY.putInt(indices + (count - 1) * 4L, -7);
        activity.transferPointCloud(coordinates, indices, count - 1);
        for (int i = 0; i < count - 1; i++) {
            assertEquals(i, MEMORY.getInt(indices + i * 4L));
            for (int axis = 0; axis < 3; axis++) {
                long offset = (i * 3L + axis) * 4;
                assertEquals(MEMORY.getFloat(cloud + offset), MEMORY.getFloat(coordinates + offset), 0);
            }
            // Every point lies 1.5 below the camera, the device height.
            assertEquals(-1.5f, MEMORY.getFloat(coordinates + i * 12L + 4), 1e-4f);
        }
        assertEquals(-7, MEMORY.getInt(indices + (count - 1) * 4L));
        MEMORY.freeMemory(coordinates);
        MEMORY.freeMemory(indices);

        activity.clearPointCloudBuffers();
        // Clearing the buffers resets the stored cloud pointer to 0.
        assertEquals(0L, (long) (Long) field(activity, "mCurrentPointCloudPointer"));
    }
}
