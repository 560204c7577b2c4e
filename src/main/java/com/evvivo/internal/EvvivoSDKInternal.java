/*
 * Java side of the SDK core: it loads the native library, owns the native core object and wires
 * the managers, renderer and services around it. A constructor creates the native object and fixes
 * internal or external rendering. initialize must then run before any lifecycle or camera
 * callback. It sets up the file and service managers, creates and starts the native core, builds
 * the renderer path and the tracker manager, and may send a one-time usage request. onResume and
 * onPause drive the render loop, orientation manager and cloud trackers, and shutdown releases the
 * renderer before destroying the native object.
 */
package com.evvivo.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import com.evvivo.NativeStartupConfiguration;
import com.evvivo.camera.CameraManager;
import com.evvivo.camera.internal.CameraManagerInternal;
import com.evvivo.common.camera.CameraSettings;
import com.evvivo.common.camera.CameraSize;
import com.evvivo.common.camera.internal.CameraComponent;
import com.evvivo.common.camera.internal.CameraEventListener;
import com.evvivo.common.camera.internal.CameraUtils;
import com.evvivo.common.files.internal.FileManager;
import com.evvivo.common.jni.internal.NativeBinding;
import com.evvivo.common.orientation.internal.OrientationManager;
import com.evvivo.common.permission.PermissionManager;
import com.evvivo.common.permission.internal.PermissionManagerInternal;
import com.evvivo.common.plugins.PluginManager;
import com.evvivo.common.plugins.internal.PluginManagerInternal;
import com.evvivo.common.rendering.InternalRendering;
import com.evvivo.common.rendering.RenderSettings;
import com.evvivo.common.rendering.RenderSurfaceView;
import com.evvivo.common.rendering.internal.NativeRenderer;
import com.evvivo.common.rendering.internal.RenderExtensionInternal;
import com.evvivo.common.rendering.internal.RenderLoop;
import com.evvivo.common.services.internal.ServiceManagerInternal;
import com.evvivo.common.util.SDKBuildInformation;
import com.evvivo.rendering.ExternalRendering;
import com.evvivo.service.internal.ServiceFactory;
import com.evvivo.tracker.TrackerManager;
import com.evvivo.tracker.internal.TrackerManagerInternal;
import com.evvivo.util.internal.NativeSDKBuildInformationInternal;

import java.io.File;
import java.util.List;

public class EvvivoSDKInternal implements CameraEventListener, NativeBinding {

    private static final SDKBuildInformation buildInformation;
    private static final PermissionManager permissionManager;

    static {
        // The library is loaded before the build information object is created and before any
        // native method of this class runs.
        System.loadLibrary("nativesdk");
        buildInformation = new NativeSDKBuildInformationInternal();
        permissionManager = new PermissionManagerInternal();
    }

    private long nativePtr;
    private OrientationManager orientationManager;
    private TrackerManagerInternal trackerManager = null;
    private ServiceManagerInternal serviceManager = null;
    private RenderSurfaceView surfaceView = null;
    private PluginManagerInternal pluginManager = null;
    private FileManager fileManager = null;
    private String storagePath;
    private InternalRendering internalRendering = null;
    private ExternalRendering externalRendering = null;
    private RenderingMode renderingMode = null;
    private RenderLoop renderLoop = null;
    private RenderExtensionInternal renderExtension = null;
    private NativeRenderer nativeRenderer = null;
    private CameraManagerInternal cameraManager = null;
    private NativeStartupConfiguration startupConfiguration;
    private Context context;

    /**
     * Non public constructor for sharing common initialization methods.
     */
    private EvvivoSDKInternal() {
        // Both public constructors chain here, so the native object exists before the rendering
        // mode is recorded.
        createNative();
    }

    public EvvivoSDKInternal(InternalRendering rendering) {
        this();
        internalRendering = rendering;
        renderingMode = RenderingMode.INTERNAL;
    }

    public EvvivoSDKInternal(ExternalRendering rendering) {
        this();
        externalRendering = rendering;
        renderingMode = RenderingMode.EXTERNAL;
    }

    public static CameraSize resolveCameraSize(Context context, CameraSettings.CameraResolution resolution, CameraSettings.CameraPosition cameraPosition, boolean resolveNextBestSize) {
        return CameraUtils.getCameraSize(context, resolution, cameraPosition, resolveNextBestSize);
    }

    public static void clearFilesCache(Context context) {
        FileManager.clearCacheDirectory(context);
    }

    /**
     * Picks the app's external files directory when external storage is mounted, creating it if
     * absent, and the internal storage directory from FileManager otherwise.
     */
    private static File getStorageDirectory(Context context) {
        File storageDir;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            storageDir = new File(context.getExternalFilesDir(null).getAbsolutePath());
            if (!storageDir.exists()) {
                storageDir.mkdirs();
            }
        } else {
            storageDir = FileManager.getInternalStorageDirectory(context);
        }

        return storageDir;
    }

    private native void clearCacheInternal();

    private native void createEvvivoCore(ServiceManagerInternal serviceManager, AssetManager assetManager, String cachePath, String storagePath, String osVersion, boolean isLandscapeNaturalOrientation);

    private native boolean getDoTracking();

    private native long getNativeSDKPtr();

    private native long getPluginManagerPtr();

    private native long getRendererInterfacePtr();

    private native long getServiceManagerPtr();

    public static SDKBuildInformation getBuildInformation() {
        return buildInformation;
    }

    public static PermissionManager getPermissionManager() {
        return permissionManager;
    }

    public static String getSdkVersion() {
        // The cast holds because the static initializer always assigns a
        // NativeSDKBuildInformationInternal.
        return ((NativeSDKBuildInformationInternal) buildInformation).getSDKVersion();
    }

    private void saveTrackingState() {
        // Stores the current tracking id so hasTrackingState() recognises this device on later
        // starts; commit() writes synchronously.
        SharedPreferences prefs = context.getSharedPreferences("WTTRACKED", Context.MODE_PRIVATE);
        prefs.edit()
                .putLong("value", computeTrackingId())
                .commit();
    }

    private boolean hasTrackingState() {
        SharedPreferences prefs = context.getSharedPreferences("WTTRACKED", Context.MODE_PRIVATE);
        // A missing entry reads as 0, so it matches only if the current id also happens to be 0.
        long value = prefs.getLong("value", 0);
        if (value == computeTrackingId()) {
            return true;
        }
        return false;
    }

    private long computeTrackingId() {
        // The id is the String hash of ANDROID_ID wrapped in a fixed prefix and suffix, and a null
        // or blank ANDROID_ID falls back to brand plus model. Example: a null id with brand acme
        // and model X1 hashes the string wikiacmeX1tude, and the int result widens to long.
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        if (deviceId == null || deviceId.trim().equals("")) {
            deviceId = Build.BRAND + Build.MODEL;
        }

        deviceId = "wiki" + deviceId + "tude";
        return deviceId.hashCode();
    }

    private native boolean sendUsageTrackingRequest(String sdkVersion, String originId, String platformId, String manufacturer, String model, float cameraMegaPixels);

    private native void startEvvivoCore(String license, String packageName, String origin);

    private native String trackingOriginIdentifierFromString(String origin);

    private native String trackingPlatformIdentifierFromString(String platformName);

    public void onResume() {
        // The surface view resumes before the render loop starts, in internal mode only. Needs
        // initialize() first, because every object used here is created there.
        if (renderingMode == RenderingMode.INTERNAL) {
            surfaceView.onResume();
            renderLoop.start();
        }
        orientationManager.start();
        trackerManager.resumeCloudTrackers();
    }

    public void initialize(Context context, Context appContext, NativeStartupConfiguration startupParameters) {
        startupConfiguration = startupParameters;
        // The application context serves files, services, orientation and the camera megapixel
        // lookup; the passed context serves assets, the storage path, the surface view and the
        // package name.
        this.context = appContext;
        fileManager = new FileManager(this.context);
        serviceManager = new ServiceManagerInternal(new ServiceFactory(appContext, startupConfiguration, this));
        AssetManager assetManager = context.getResources().getAssets();
        storagePath = getStorageDirectory(context).getAbsolutePath() + File.separator;

        // The native core must exist before the plugin manager and renderer pointers below are
        // read.
        createEvvivoCore(serviceManager, assetManager, fileManager.getCacheDirectory().getAbsolutePath(), storagePath, Build.VERSION.RELEASE, CameraUtils.isLandscapeNaturalOrientation(appContext));

        pluginManager = new PluginManagerInternal(getPluginManagerPtr());
        nativeRenderer = new NativeRenderer(getRendererInterfacePtr());

        // Orientation updates use the UI sampling rate and go to the native renderer.
        orientationManager = new OrientationManager(appContext, SensorManager.SENSOR_DELAY_UI);
        orientationManager.addRenderer(nativeRenderer);
        if (renderingMode == RenderingMode.INTERNAL) {
            renderExtension = new RenderExtensionInternal(nativeRenderer, internalRendering.provideRenderExtension(), appContext, false);
            surfaceView = new RenderSurfaceView(context, renderExtension, internalRendering, startupConfiguration.getRenderingAPI());
            renderLoop = new RenderLoop(surfaceView, 30);
        } else if (renderingMode == RenderingMode.EXTERNAL) {
            List<RenderSettings.RenderingAPI> apis = startupConfiguration.getRenderingAPI();
            // External rendering supports a single rendering API only
            if (apis.size() > 1) {
                throw new IllegalArgumentException("More than one RenderingAPI were set in the NativeStartupConfiguration. For external rendering only one RenderingAPI may be set.");
            }

            // An empty API list falls back to OPENGL_ES_2; otherwise the single entry's ordinal is
            // passed. The size check runs after createEvvivoCore, so a rejected configuration
            // leaves a native core already created.
            nativeRenderer.setRenderingAPI(apis.isEmpty() ? RenderSettings.RenderingAPI.OPENGL_ES_2.ordinal() : apis.get(0).ordinal());

            // External mode has no render extension provider, so null is passed and the finished
            // extension is handed to the caller's rendering object.
            renderExtension = new RenderExtensionInternal(nativeRenderer, null, appContext, true);
            externalRendering.onRenderExtensionCreated(renderExtension);
        }

        // The tracker manager is created after the core starts and takes its native SDK pointer.
        startEvvivoCore(startupParameters.getLicenseKey(), context.getPackageName(), startupParameters.getOrigin());

        trackerManager = new TrackerManagerInternal(getNativeSDKPtr());

        // Usage is reported only when the native core asks for it and no stored id matches this
        // device. The state is saved whatever sendUsageTrackingRequest returns, so the request is
        // sent once per stored id.
        if (getDoTracking()) {
            if (!hasTrackingState()) {
                sendUsageTrackingRequest(getVersion(),
                        trackingOriginIdentifierFromString(startupParameters.getOrigin()), trackingPlatformIdentifierFromString("android"), Build.MANUFACTURER, Build.MODEL, CameraUtils.getCameraMegaPixels(this.context, this.startupConfiguration.getCameraResolution()));
                saveTrackingState();
            }
        }
    }

    public void onPause() {
        // Teardown mirrors onResume: the render loop stops before the surface view pauses.
        if (renderingMode == RenderingMode.INTERNAL) {
            renderLoop.stop();
            surfaceView.onPause();
        }
        orientationManager.stop();
        trackerManager.pauseCloudTrackers();
    }

    public void shutdown() {
        // The renderer is released while the native object still exists.
        nativeRenderer.release();
        destroyNative();
    }

    @Override
    public native void createNative();

    public void clearCache() {
        // Clears the native cache first, then the Java file cache; fileManager is created in
        // initialize().
        clearCacheInternal();
        fileManager.clearCache();
    }

    @Override
    public native void destroyNative();

    public RenderSurfaceView getRenderSurfaceView() {
        return surfaceView;
    }

    @Override
    public void onCameraOpened() {
        // The camera manager gets the camera only if getCameraManager() has already been called;
        // one created later waits for the next camera opening.
        CameraComponent service = (CameraComponent) serviceManager.getService("camera");
        orientationManager.addCamera(service);
        if (cameraManager != null) {
            cameraManager.attachCamera(service);
        }
    }

    @Override
    public void onCameraReleased() {
        CameraComponent service = (CameraComponent) serviceManager.getService("camera");
        // Unlike onCameraOpened, this path checks the service for null before removing it.
        if (service != null) {
            orientationManager.removeCamera(service);
        }
        if (cameraManager != null) {
            cameraManager.detachCamera();
        }
    }

    @Override
    public long getNativePtr() {
        return nativePtr;
    }

    public native String getVersion();

    @Override
    public void onCameraError() {
        if (cameraManager != null) {
            cameraManager.onCameraError();
        }
    }

    public TrackerManager getTrackerManager() {
        return trackerManager;
    }

    public CameraManager getCameraManager() {
        // Created lazily on first request and reused afterwards.
        if (cameraManager == null) {
            cameraManager = new CameraManagerInternal();
        }

        return cameraManager;
    }

    public PluginManager getPluginManager() {
        // initialize() normally sets this; a fresh wrapper is built only if it has not run.
        if (pluginManager == null) {
            pluginManager = new PluginManagerInternal(getPluginManagerPtr());
        }
        return pluginManager;
    }

    private enum RenderingMode {
        INTERNAL,
        EXTERNAL
    }
}
