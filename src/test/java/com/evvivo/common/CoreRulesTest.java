/*
 * Checks three core rules without a device. The service manager caches services per key but not
 * failed lookups. The render extension runs the logic update inside each draw until it is told to
 * separate them. Clearing the file cache empties only its own directory. Two small fakes supply a
 * service that needs no hardware and an extension that records each hook it receives.
 */
package com.evvivo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evvivo.common.files.internal.FileManager;
import com.evvivo.common.rendering.RenderExtension;
import com.evvivo.common.rendering.internal.NativeRenderer;
import com.evvivo.common.rendering.internal.RenderExtensionInternal;
import com.evvivo.common.rendering.internal.RenderingStatus;
import com.evvivo.common.services.internal.ServiceManagerInternal;
import com.evvivo.internal.EvvivoSDKInternal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    @Test
    public void serviceManagerKeepsOneServicePerKey() {
        List<String> requests = new ArrayList<>();
        // The factory logs every key it is asked for, so the list shows how often the manager went
        // past its cache.
        ServiceManagerInternal manager = new ServiceManagerInternal(key -> {
            requests.add(key);
            return key.equals("unknown") ? null : new DeviceFreeService();
        });

        assertSame(manager.getService("camera"), manager.getService("camera"));
        assertNull(manager.getService("unknown"));
        // A null from the factory is not cached, so asking again calls the factory again; that is
        // why unknown appears twice and camera once.
        assertNull(manager.getService("unknown"));
        assertEquals(List.of("camera", "unknown", "unknown"), requests);
    }

    @Test
    public void drawRunsTheUpdateUntilTheCallerTakesTheUpdatesOver() throws Exception {
        // The core library backs NativeRenderer; a renderer at address 0 does nothing there.
        Class.forName(EvvivoSDKInternal.class.getName());
        List<String> calls = new ArrayList<>();
        // The wrapped RecordingExtension shares the calls list, so each hook the wrapper forwards
        // lands there in order.
        RenderExtensionInternal extension = new RenderExtensionInternal(new NativeRenderer(0), new RecordingExtension(calls), RuntimeEnvironment.getApplication(), false);

        extension.onSurfaceCreated(null, null);
        assertTrue(RenderingStatus.INSTANCE.isActive());
        // While updates are combined, one draw forwards update first and then draw.
        extension.onDrawFrame(null);
        extension.useSeparatedRenderAndLogicUpdates();
        // After the switch, a draw forwards only draw, and the next update comes from the explicit
        // onUpdate call, which gives the trace created, update, draw, draw, update, pause.
        extension.onDrawFrame(null);
        extension.onUpdate();
        // Pausing forwards pause and also marks rendering inactive, as the final assertion checks.
        extension.onPause();

        assertEquals(List.of("created", "update", "draw", "draw", "update", "pause"), calls);
        assertTrue(!RenderingStatus.INSTANCE.isActive());
    }

    @Test
    public void clearCacheEmptiesTheCacheDirectory() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FileManager fileManager = new FileManager(context);
        File directory = fileManager.getCacheDirectory();
        new File(directory, "nested").mkdirs();
        assertTrue(new File(directory, "nested/target.bin").createNewFile());
        assertTrue(new File(context.getCacheDir(), "other.bin").createNewFile());

        // The nested file and its folder both go, but the cache directory itself remains, so
        // list() below returns an empty array rather than null.
        fileManager.clearCache();

        assertEquals(0, directory.list().length);
        // A file placed beside the SDK's directory in the app cache survives.
        assertTrue(new File(context.getCacheDir(), "other.bin").exists());
    }

    /**
     * Meets the Service contract with fixed answers and no hardware: create returns 0, start
     * reports success and isRunning stays false.
     */
    private static final class DeviceFreeService implements Service {
        @Override
        public long create(long sdkPtr) {
            return 0;
        }

        @Override
        public boolean start() {
            return true;
        }

        @Override
        public void stop() {
        }

        @Override
        public void destroy() {
        }

        @Override
        public boolean isRunning() {
            return false;
        }
    }

    private static final class RecordingExtension implements RenderExtension {
        private final List<String> calls;

        RecordingExtension(List<String> calls) {
            this.calls = calls;
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            calls.add("created");
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            calls.add("changed");
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            calls.add("draw");
        }

        @Override
        public void onUpdate() {
            calls.add("update");
        }

        @Override
        public void onResume() {
            calls.add("resume");
        }

        @Override
        public void onPause() {
            calls.add("pause");
        }

        /**
         * Records nothing, so the expected trace lists only lifecycle and frame hooks.
         */
        @Override
        public void useSeparatedRenderAndLogicUpdates() {
        }
    }
}
