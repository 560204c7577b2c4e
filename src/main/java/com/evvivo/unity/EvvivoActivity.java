/*
 * Hosts the Unity player on Android and connects it to an AR tracking SDK. Unity drives everything
 * through the public methods: initActivity stores the license and the callback game object,
 * pre-start settings are stored, startEvvivoNativeSDK creates the SDK, and resources and services
 * are then created under ids chosen by Unity, followed by at most one tracker. SDK callbacks
 * either push pipe-delimited strings to Unity through UnitySendMessage or update the shared
 * mCurrentTargets store, which Unity polls each frame after updateAndDraw. Camera frames pass to
 * native code through a lock-guarded handoff between cameraFrameAvailable and getCameraFrame, and
 * point clouds are delivered on a lazily started background thread.
 */
package com.evvivo.unity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.evvivo.NativeStartupConfiguration;
import com.evvivo.EvvivoSDK;
import com.evvivo.camera.CameraManagerListener;
import com.evvivo.common.camera.CameraSettings;
import com.evvivo.common.camera.CameraSize;
import com.evvivo.common.plugins.PluginManager;
import com.evvivo.common.rendering.RenderExtension;
import com.evvivo.common.util.SDKBuildInformation;
import com.evvivo.common.util.Vector2;
import com.evvivo.common.util.Vector3;
import com.evvivo.rendering.ExternalRendering;
import com.evvivo.tracker.CloudRecognitionService;
import com.evvivo.tracker.CloudRecognitionServiceConfiguration;
import com.evvivo.tracker.CloudRecognitionServiceInitializationCallback;
import com.evvivo.tracker.CloudRecognitionServiceListener;
import com.evvivo.tracker.CloudRecognitionServiceResponse;
import com.evvivo.tracker.ContinuousCloudRecognitionServiceInterruptionListener;
import com.evvivo.tracker.ImageTarget;
import com.evvivo.tracker.ImageTracker;
import com.evvivo.tracker.ImageTrackerConfiguration;
import com.evvivo.tracker.ImageTrackerListener;
import com.evvivo.tracker.InitializationPose;
import com.evvivo.tracker.InstantTarget;
import com.evvivo.tracker.InstantTracker;
import com.evvivo.tracker.InstantTrackerConfiguration;
import com.evvivo.tracker.InstantTrackerListener;
import com.evvivo.tracker.InstantTrackerScenePickingCallback;
import com.evvivo.tracker.InstantTrackingState;
import com.evvivo.tracker.ObjectTarget;
import com.evvivo.tracker.ObjectTracker;
import com.evvivo.tracker.ObjectTrackerListener;
import com.evvivo.tracker.TargetCollectionResource;
import com.evvivo.tracker.TargetCollectionResourceLoadingCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Bridges the Evvivo SDK to Unity. Unity calls the public methods, SDK events are forwarded
 * through UnitySendMessage, and current target poses are kept in mCurrentTargets for Unity to
 * poll.
 */
public class EvvivoActivity extends UnityPlayerActivity implements
    ExternalRendering, ImageTrackerListener, ObjectTrackerListener, InstantTrackerListener,
    CameraManagerListener {

  private static final String TAG            = "EvvivoUnityPlugin";
  /**
   * Null until startEvvivoNativeSDK and again after destroyEvvivoNativeSDK; the lifecycle and
   * create/destroy methods test it to tell whether the SDK is running, while the camera getters
   * and setters assume it has been started.
   */
  private EvvivoSDK         mEvvivoSDK   = null;
  /**
   * Assigned by the SDK through onRenderExtensionCreated during startup; every lifecycle call that
   * finds mEvvivoSDK non-null also uses this field.
   */
  private RenderExtension     mRenderExtension = null;
  /**
   * Last surface size handed to the render extension; updateAndDraw compares the incoming size
   * against these two fields to detect a resize.
   */
  private int                 mSurfaceWidth  = 0;
  private int                 mSurfaceHeight = 0;
  /**
   * Image targets currently recognized, added in onImageRecognized and removed in onImageLost;
   * findImageTarget searches this list for the distance queries.
   */
  private ArrayList<ImageTarget> mImageTargets = new ArrayList<ImageTarget>();
  /**
   * Pose store polled by Unity through the getters; it is cleared whenever a tracker is destroyed,
   * the SDK is stopped or destroyed, or the instant tracker changes state.
   */
  private TargetArray         mCurrentTargets = new TargetArray();
  /**
   * Name of the Unity game object that receives every message sent by SendMessage; it stays empty
   * until initActivity or registerTrackerManager sets it.
   */
  private String              mTrackerManagerName = "";
  private String              mLicenseKey;
  private ImageTracker        mImageTracker;
  private ObjectTracker       mObjectTracker;
  private InstantTracker      mInstantTracker;
  /**
   * Both maps are keyed by ids chosen on the Unity side; an entry is removed again when loading or
   * initialization reports an error, so a failed id can be used for a new attempt.
   */
  private Map<Long, TargetCollectionResource> mTargetCollectionResources               = new HashMap<Long, TargetCollectionResource>();
  private Map<Long, CloudRecognitionService>  mCloudRecognitionServices                = new HashMap<Long, CloudRecognitionService>();
  /**
   * Read only by startEvvivoNativeSDK; setCaptureDeviceResolution can change it only while the SDK
   * does not exist.
   */
  private CameraSettings.CameraResolution     mInitializationResolution                = CameraSettings.CameraResolution.AUTO;
  /**
   * Gates the per-frame nativeUpdate call and the OnCameraReleased message; destroyEvvivoNativeSDK
   * resets it, so registerInputPlugin must be called again after a restart.
   */
  private boolean                             mInputPluginRegistered                   = false;
  private boolean                             mCamera2Enabled                          = false;
  /**
   * Handler and thread that run point cloud callbacks; requestPointCloud creates both on first use
   * and stopBackgroundThread clears both.
   */
  private Handler mBackgroundHandler;
  private HandlerThread  mBackgroundThread;
  /**
   * Static so that getCameraInfo can resolve camera sizes through the static SDK call; it is set
   * in onCreate.
   */
  public  static Context ctx                          = null;
  /**
   * Native address from the latest point cloud request, kept so clearPointCloudBuffers can release
   * it; 0 means nothing is held.
   */
  private long mCurrentPointCloudPointer = 0;
  /**
   * Address and size of the frame copy owned on the Java side; getCameraFrame hands both to
   * copyMemory so the buffer can be reused between frames.
   */
  private long mCurrentFrameData;
  /**
   * Created in registerPlugin, so registerPlugin must run before cameraFrameAvailable or
   * getCameraFrame is called.
   */
  private Lock mFrameLock;
  private int mCurrentFrameSize;
  /**
   * True while a frame stored by cameraFrameAvailable has not yet been taken by getCameraFrame;
   * the mNext fields below describe that frame and are only read or written while mFrameLock is
   * held.
   */
  private boolean mNewCameraFrameAvailable;
  private long mNextFrameData;
  private int mNextFrameWidth;
  private int mNextFrameHeight;
  private int mNextFrameSize;
  private boolean mNextFrameHasStrides;
  private int mNextFrameColorSpace;

  /**
   * Defaults to 0 until setRenderTargetTextureId is called; it is passed into the startup
   * configuration and to native code in registerInputPlugin.
   */
  private int mRenderTargetTextureId;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Stored before anything else so getCameraInfo can be used even before the SDK is started.
    ctx = this;
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Lifecycle events are forwarded only while the SDK exists; before start or after destroy they
    // reach Unity's activity alone.
    if( mEvvivoSDK != null ) {
      mEvvivoSDK.onResume();
      mRenderExtension.onResume();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    if( mEvvivoSDK != null ){
      mEvvivoSDK.onPause();
      mRenderExtension.onPause();
    }
  }
  @Override
  protected void onDestroy() {
    // Unlike destroyEvvivoNativeSDK this leaves mEvvivoSDK and the tracker fields set, because the
    // activity itself is going away.
    super.onDestroy();

    if(mEvvivoSDK != null){
        mEvvivoSDK.onDestroy();
    }
  }
  /**
   * Must run before startEvvivoNativeSDK, which reads mLicenseKey; the second argument names the
   * Unity object that receives all callbacks.
   */
  public void initActivity( String licenseKey, String gameObjectNameForCallbacks ) {
    mLicenseKey = licenseKey;
    mTrackerManagerName = gameObjectNameForCallbacks;
  }

  /**
   * Loads the native plugin library, then creates and starts the SDK. Resolution, Camera2 and
   * texture id are read here for startup, so setCaptureDeviceResolution, enableCamera2 and
   * setRenderTargetTextureId must come first to take effect. mRenderExtension must have been set
   * through onRenderExtensionCreated during mEvvivoSDK.onCreate, because it is used right after.
   */
  public void startEvvivoNativeSDK(int width, int height) {
    // Loads the library that implements this class's native methods and the plugins registered
    // later; loading it again on a restart is ignored by the Java runtime.
    System.loadLibrary("UnityPlugin");
    mSurfaceWidth = width;
    mSurfaceHeight = height;

    mEvvivoSDK = new EvvivoSDK(this);
    // The listener is set before onCreate so that the camera open, release and failure events from
    // startup reach Unity.
    mEvvivoSDK.getCameraManager().setListener(this);
    /** Activate Evvivo SDK */
    final NativeStartupConfiguration configuration = new NativeStartupConfiguration();
    configuration.setLicenseKey(mLicenseKey);
    // The camera always starts at the back position; setCaptureDevicePosition can switch it only
    // after startup.
    configuration.setCameraPosition(CameraSettings.CameraPosition.BACK);
    configuration.setCameraResolution(mInitializationResolution);
      configuration.setTextureId(mRenderTargetTextureId);
    configuration.setOrigin("UNITY");
    configuration.setCamera2Enabled(mCamera2Enabled);
    mEvvivoSDK.onCreate(getApplicationContext(), this, configuration);

    // Unity owns the GL surface, so the create and change events are issued here by hand with null
    // GL arguments and the size Unity passed in.
    mRenderExtension.onSurfaceCreated(null, null);
    mRenderExtension.onSurfaceChanged(null, mSurfaceWidth, mSurfaceHeight);

    // Resumes immediately so tracking runs without waiting for the activity's next onResume.
    mEvvivoSDK.onResume();
  }

  /**
   * Pauses the SDK but keeps trackers, resources and services alive; clearing the targets means
   * Unity polls no stale poses while paused.
   */
  public void stopEvvivoNativeSDK() {
    if (mEvvivoSDK != null)
    {
      mEvvivoSDK.onPause();
      mRenderExtension.onPause();

      mCurrentTargets.clear();
    }
  }

  /**
   * Order matters: destroyAll needs the SDK alive, then the cache is cleared and the SDK destroyed
   * before the reference is dropped. Stored settings such as resolution, texture id and Camera2
   * survive for a later start.
   */
  public void destroyEvvivoNativeSDK() {
    if (mEvvivoSDK != null)
    {
      destroyAll();
      mEvvivoSDK.clearCache();
      mEvvivoSDK.onDestroy();
      mEvvivoSDK = null;
      mCurrentTargets.clear();
      mInputPluginRegistered = false;
    }
  }


  /**
   * Called by Unity once per frame. For example, a rotation from 1080x1920 to 1920x1080 triggers
   * one onSurfaceChanged, the fields then take the new size, and later frames at that size skip
   * the call.
   */
  public void updateAndDraw(int width, int height)
  {
    // Render the current frame
    if (width != mSurfaceWidth || height != mSurfaceHeight)
    {
      mRenderExtension.onSurfaceChanged(null, width, height);
      mSurfaceWidth = width;
      mSurfaceHeight = height;
    }
    // onUpdate must be called before onDrawFrame because the extension was switched to separated
    // render and logic updates in onRenderExtensionCreated.
    mRenderExtension.onUpdate();
    mRenderExtension.onDrawFrame(null);

    // The input plugin's per-frame work runs only after registerInputPlugin and stops after
    // deregisterInputPlugin.
    if (mInputPluginRegistered) {
      nativeUpdate();
    }

  }

  /**
   * Before start the id is only stored for the startup configuration; once the SDK exists it is
   * also pushed to the camera manager.
   */
  public void setRenderTargetTextureId(int textureId) {
    mRenderTargetTextureId = textureId;
    if (mEvvivoSDK != null) {
      mEvvivoSDK.getCameraManager().setTextureId(mRenderTargetTextureId);
    }
  }

  /**
   * Changes the receiver for all later messages, the same value the second argument of
   * initActivity sets.
   */
  public void registerTrackerManager(String gameObjectNameTrackerManager) {
    mTrackerManagerName = gameObjectNameTrackerManager;
  }

  @Override
  public void onRenderExtensionCreated(RenderExtension renderExtension) {
    mRenderExtension = renderExtension;
    // With separated updates the extension no longer updates logic inside onDrawFrame, which is
    // why updateAndDraw calls onUpdate itself.
    mRenderExtension.useSeparatedRenderAndLogicUpdates();
  }

  @Override 
  public void onCameraOpen(){
    SendMessage("OnCameraOpen");
  }
  @Override 
  public void onCameraReleased(){
    // The release event is forwarded only while the input plugin is registered.
    if (mInputPluginRegistered) {
        SendMessage("OnCameraReleased");
    }

  }
  @Override 
  public void onCameraOpenFailure(){
    SendMessage("OnCameraFailure");
  }

  /**
   * Does nothing, not even a message, when the SDK is not running. On success Unity receives
   * TargetCollectionResourceInitialized with the id; on failure TargetCollectionResourceFailed
   * with "code|message|id" and the id is freed for reuse.
   */
  public void instantiateTargetCollectionResource(final String fileName, final long id) {
    if (mEvvivoSDK != null) {
      // A duplicate id is only logged; no message reaches Unity and the existing resource is kept.
      if (mTargetCollectionResources.containsKey(id)) {
        Log.e(TAG, "Trying to create TargetCollectionResource with the same id twice!");
      }
      else {
        TargetCollectionResource targetCollectionResource = mEvvivoSDK.getTrackerManager().createTargetCollectionResource(fileName,
            new TargetCollectionResourceLoadingCallback() {
          @Override
          public void onError(int errorCode, String errorMessage) {
            mTargetCollectionResources.remove(id);
            SendErrorMessage("TargetCollectionResourceFailed", errorCode, errorMessage, id);
          }

          @Override
          public void onFinish() {
            SendMessage("TargetCollectionResourceInitialized", id);
          }
        });
        mTargetCollectionResources.put(id, targetCollectionResource);
      }
    }
  }

  public void instantiateCloudRecognitionService(final String clientToken, final String targetCollectionId, int serverRegion, String customServerURL, final long id) {
    if (mEvvivoSDK != null) {
      if (mCloudRecognitionServices.containsKey(id)) {
        Log.e(TAG, "Trying to create CloudRecognitionService with the same id twice!");
      }
      else {
        CloudRecognitionServiceConfiguration cloudRecognitionServiceConfiguration = new CloudRecognitionServiceConfiguration();
        // Region 0 and 1 select the two named servers; any other value, for example 2, uses
        // customServerURL as given.
        if (serverRegion == 0) {
          cloudRecognitionServiceConfiguration.setCloudRecognitionServerURL("europe");
          }
          else if (serverRegion == 1) {
                  cloudRecognitionServiceConfiguration.setCloudRecognitionServerURL("americas");
          }
          else {
                  cloudRecognitionServiceConfiguration.setCloudRecognitionServerURL(customServerURL);
          }

        // Unity is told CloudRecognitionServiceInitialized with the id on success; on error the id
        // is removed from the map and a "code|message|id" failure message is sent.
        CloudRecognitionService cloudRecognitionService = mEvvivoSDK.getTrackerManager().createCloudRecognitionService(
            clientToken,
            targetCollectionId,
            new CloudRecognitionServiceInitializationCallback() {
              @Override
              public void onInitialized() {
                SendMessage("CloudRecognitionServiceInitialized", id);
              }

              @Override
              public void onError(int errorCode, String errorMessage) {
                mCloudRecognitionServices.remove(id);
                SendErrorMessage("CloudRecognitionServiceFailed", errorCode, errorMessage, id);
              }
            },
            cloudRecognitionServiceConfiguration);
        mCloudRecognitionServices.put(id, cloudRecognitionService);
      }
    }
  }

  /**
   * Parses alternating name and height tokens separated by "||"; for example "a||10||b||20"
   * becomes {a=10, b=20}. An odd token count throws ArrayIndexOutOfBoundsException and a
   * non-integer height throws NumberFormatException.
   */
  private HashMap<String, Integer> convertPhysicalTargetImageHeights(String physicalTargetImageHeights) {
    HashMap<String, Integer> convertedHeights = new HashMap<String, Integer>();
    String[] heights = physicalTargetImageHeights.split("\\|\\|");
    for (int i = 0; i < heights.length; i += 2) {
      convertedHeights.put(heights[i],Integer.parseInt(heights[i+1]));
    }
    return convertedHeights;
  }

  /**
   * Requires a started SDK and an existing resource id; the tracker reports to this activity
   * through the ImageTrackerListener callbacks below.
   */
  public void instantiateImageTrackerWithTargetCollectionResource(String extendedTrackingTargets, String physicalTargetImageHeights, int maximumNumberOfConcurrentlyTrackedImages, int rangeExtensionMode, long targetCollectionResourceId) {
    if (checkForExistingTrackers()) {
      TargetCollectionResource targetCollectionResource = mTargetCollectionResources.get(targetCollectionResourceId);
      if (targetCollectionResource == null) {
        Log.e(TAG, "Could not create image tracker because the TargetCollectionResource does not exist!");
      }
      else {
        ImageTrackerConfiguration imageTrackerConfiguration = new ImageTrackerConfiguration();
        // Target names are separated by single pipes, so "a|b" gives ["a", "b"]; an empty string
        // yields one empty name.
        imageTrackerConfiguration.setExtendedTargets(extendedTrackingTargets.split("\\|"));
        imageTrackerConfiguration.setMaximumNumberOfConcurrentlyTrackableTargets(maximumNumberOfConcurrentlyTrackedImages);
        imageTrackerConfiguration.setImageRecognitionRangeExtension(convertRangeExtension(rangeExtensionMode));
        // Heights are set only when a non-empty string is given; null or "" leaves them unset.
        if (physicalTargetImageHeights != null && physicalTargetImageHeights.length() > 0) {
          imageTrackerConfiguration.setPhysicalTargetImageHeights(convertPhysicalTargetImageHeights(physicalTargetImageHeights));
        }
        mImageTracker = mEvvivoSDK.getTrackerManager().createImageTracker(
            targetCollectionResource,
            this,
            imageTrackerConfiguration);
      }
    }
  }

  /**
   * Same as the resource variant except that the source is a cloud recognition service and the
   * maximum number of concurrently tracked targets is not set.
   */
  public void instantiateImageTrackerWithCloudRecognitionService(String extendedTrackingTargets, String physicalTargetImageHeights, int rangeExtensionMode, long cloudRecognitionServiceId) {
    if (checkForExistingTrackers()) {
      CloudRecognitionService cloudRecognitionService = mCloudRecognitionServices.get(cloudRecognitionServiceId);
      if (cloudRecognitionService == null) {
        Log.e(TAG, "Could not create image tracker because the CloudRecognitionService does not exist!");
      }
      else {
        ImageTrackerConfiguration imageTrackerConfiguration = new ImageTrackerConfiguration();
        imageTrackerConfiguration.setExtendedTargets(extendedTrackingTargets.split("\\|"));
        imageTrackerConfiguration.setImageRecognitionRangeExtension(convertRangeExtension(rangeExtensionMode));
        if (physicalTargetImageHeights != null && physicalTargetImageHeights.length() > 0) {
          imageTrackerConfiguration.setPhysicalTargetImageHeights(convertPhysicalTargetImageHeights(physicalTargetImageHeights));
        }
        mImageTracker = mEvvivoSDK.getTrackerManager().createImageTracker(
            cloudRecognitionService,
            this,
            imageTrackerConfiguration);
      }
    }
  }

  /**
   * Maps 0 to ON, 1 to OFF and 2 to AUTO; any other value, for example 7, also falls back to AUTO
   * without logging.
   */
  private ImageTrackerConfiguration.ImageRecognitionRangeExtension convertRangeExtension(int rangeExtensionMode) {
    ImageTrackerConfiguration.ImageRecognitionRangeExtension imageRecognitionRangeExtension;
    switch(rangeExtensionMode) {
      case 0:
        imageRecognitionRangeExtension = ImageTrackerConfiguration.ImageRecognitionRangeExtension.ON;
        break;
      case 1:
        imageRecognitionRangeExtension = ImageTrackerConfiguration.ImageRecognitionRangeExtension.OFF;
        break;
      case 2:
        imageRecognitionRangeExtension = ImageTrackerConfiguration.ImageRecognitionRangeExtension.AUTO;
        break;
      default:
        imageRecognitionRangeExtension = ImageTrackerConfiguration.ImageRecognitionRangeExtension.AUTO;
        break;
    }
    return imageRecognitionRangeExtension;
  }

  public void instantiateObjectTrackerWithTargetCollectionResource(long targetCollectionResourceId) {
    if (checkForExistingTrackers()) {
      TargetCollectionResource targetCollectionResource = mTargetCollectionResources.get(targetCollectionResourceId);
      if (targetCollectionResource == null) {
        Log.e(TAG, "Could not create object tracker because the TargetCollectionResource does not exist!");
      }
      else {
        // Created with a null configuration; its events arrive through the ObjectTrackerListener
        // callbacks below.
        mObjectTracker = mEvvivoSDK.getTrackerManager().createObjectTracker(
            targetCollectionResource,
            this,
            null);
      }
    }
  }

  /**
   * Height above ground and plane orientation are set at creation and can be changed later through
   * setDeviceHeightAboveGround and setTrackingPlaneOrientation.
   */
  public void instantiateInstantTracker(float deviceHeight, float planeOrientationAngle) {
    if (checkForExistingTrackers()) {
      InstantTrackerConfiguration instantTrackerConfiguration = new InstantTrackerConfiguration();
      instantTrackerConfiguration.setDeviceHeightAboveGround(deviceHeight);
      instantTrackerConfiguration.setTrackingPlaneOrientation(planeOrientationAngle);
      mInstantTracker = mEvvivoSDK.getTrackerManager().createInstantTracker(
          this,
          instantTrackerConfiguration);
    }
  }

  /**
   * Only an image tracker supports this; with any other tracker or none the call is logged and
   * ignored.
   */
  public void stopExtendedTracking() {
    if (mImageTracker == null) {
      Log.e(TAG, "Could not stop extended tracking because no image tracker was found!");
    }
    else {
      mImageTracker.stopExtendedTracking();
    }
  }


  /**
   * Only one tracker of any kind may exist at a time. Returns false and logs when one is present.
   * The callers then use mEvvivoSDK unchecked, so the SDK must already be started.
   */
  private boolean checkForExistingTrackers() {
    boolean canCreateTracker = true;
    if (mImageTracker != null) {
      Log.e(TAG, "Image tracker already exists!");
      canCreateTracker = false;
    }
    else if (mObjectTracker != null) {
      Log.e(TAG, "Object tracker already exists!");
      canCreateTracker = false;
    }
    else if (mInstantTracker != null) {
      Log.e(TAG, "Instant tracker already exists!");
      canCreateTracker = false;
    }
    return canCreateTracker;
  }

  public void destroyTargetCollectionResource(long targetCollectionResourceId) {
    if (mEvvivoSDK != null) {
      TargetCollectionResource targetCollectionResource = mTargetCollectionResources.get(targetCollectionResourceId);
      if (targetCollectionResource == null) {
        Log.e(TAG, "Could not destroy the TargetCollectionResource because it doesn't exist!");
      }
      else {
        // Removed from the map before the SDK call, so the id is free again once this returns.
        mTargetCollectionResources.remove(targetCollectionResourceId);
        mEvvivoSDK.getTrackerManager().destroyTargetCollectionResource(targetCollectionResource);
      }
    }
  }

  public void destroyCloudRecognitionService(long cloudRecognitionServiceId) {
    if (mEvvivoSDK != null) {
      CloudRecognitionService cloudRecognitionService = mCloudRecognitionServices.get(cloudRecognitionServiceId);
      if (cloudRecognitionService == null) {
        Log.e(TAG, "Could not destroy the CloudRecognitionService because it doesn't exist!");
      }
      else {
        mCloudRecognitionServices.remove(cloudRecognitionServiceId);
        mEvvivoSDK.getTrackerManager().destroyCloudRecognitionService(cloudRecognitionService);
      }
    }
  }

  /**
   * Nulling the field is what lets checkForExistingTrackers allow a new tracker; the targets are
   * cleared so Unity stops seeing poses from the destroyed tracker.
   */
  public void destroyImageTracker() {
    if (mEvvivoSDK != null) {
      if (mImageTracker == null) {
        Log.e(TAG, "Could not destroy the image tracker because it doesn't exist!");
      }
      else {
        mEvvivoSDK.getTrackerManager().destroyImageTracker(mImageTracker);
        mCurrentTargets.clear();
        mImageTracker = null;
      }
    }
  }

  public void destroyObjectTracker() {
    if (mEvvivoSDK != null) {
      if (mObjectTracker == null) {
        Log.e(TAG, "Could not destroy the object tracker because it doesn't exist!");
      }
      else {
        mEvvivoSDK.getTrackerManager().destroyObjectTracker(mObjectTracker);
        mCurrentTargets.clear();
        mObjectTracker = null;
      }
    }
  }

  public void destroyInstantTracker() {
    if (mEvvivoSDK != null) {
      if (mInstantTracker == null) {
        Log.e(TAG, "Could not destroy instant tracker because it doesn't exist!");
      }
      else {
        // Besides the tracker, the point cloud thread is stopped, since only the instant tracker
        // feeds it.
        mEvvivoSDK.getTrackerManager().destroyInstantTracker(mInstantTracker);
          mCurrentTargets.clear();
        mInstantTracker = null;
          if (mBackgroundThread != null) {
              stopBackgroundThread();
          }
      }
    }
  }

  /**
   * Trackers go first, while the resources and services they were created from still exist.
   * Requires a non-null mEvvivoSDK.
   */
  private void destroyAll() {
    if (mImageTracker != null) {
      mEvvivoSDK.getTrackerManager().destroyImageTracker(mImageTracker);
      mImageTracker = null;
    }
    if (mObjectTracker != null) {
      mEvvivoSDK.getTrackerManager().destroyObjectTracker(mObjectTracker);
      mObjectTracker = null;
    }
    if (mInstantTracker != null) {
      mEvvivoSDK.getTrackerManager().destroyInstantTracker(mInstantTracker);
      mInstantTracker = null;
        // Same thread shutdown as destroyInstantTracker, so a later instant tracker starts a fresh
        // thread on its first point cloud request.
        if (mBackgroundThread != null) {
            stopBackgroundThread();
        }
    }

    for (TargetCollectionResource targetCollectionResource : mTargetCollectionResources.values()) {
      mEvvivoSDK.getTrackerManager().destroyTargetCollectionResource(targetCollectionResource);
    }
    // The maps are cleared after the loops rather than inside them, which keeps the value
    // iteration from failing on concurrent modification.
    mTargetCollectionResources.clear();

    for (CloudRecognitionService cloudRecognitionService : mCloudRecognitionServices.values()) {
      mEvvivoSDK.getTrackerManager().destroyCloudRecognitionService(cloudRecognitionService);
    }
    mCloudRecognitionServices.clear();


    mCurrentTargets.clear();
  }


  /**
   * Returns 1 for back, 2 for front and 0 for default or any other position; requires a started
   * SDK.
   */
  public int getCaptureDevicePosition() {
        int position = 0;
        CameraSettings.CameraPosition cameraPosition = mEvvivoSDK.getCameraManager().getCameraPosition();
        if (cameraPosition != CameraSettings.CameraPosition.DEFAULT)
        {
            if (cameraPosition == CameraSettings.CameraPosition.BACK) {
                position = 1;
            }
            else if (cameraPosition == CameraSettings.CameraPosition.FRONT) {
                position = 2;
            }
        }
        return position;

  }

  private CameraSettings.CameraPosition convertCameraPosition(int devicePosition) {
        CameraSettings.CameraPosition cameraPosition;

        // The inverse of getCaptureDevicePosition for 0 and 1; every other value, for example 5,
        // maps to FRONT.
        if (devicePosition == 0) {
            cameraPosition = CameraSettings.CameraPosition.DEFAULT ;
        }
        else if (devicePosition == 1) {
            cameraPosition = CameraSettings.CameraPosition.BACK ;
        }
        else {
            cameraPosition = CameraSettings.CameraPosition.FRONT ;
        }

        return cameraPosition;
  }

  /**
   * Ignored silently before the SDK is started; the startup position is always BACK.
   */
  public void setCaptureDevicePosition(int position) {
      if (mEvvivoSDK != null) {
          mEvvivoSDK.getCameraManager().setCameraPosition(convertCameraPosition(position));
      }
  }

  /**
   * Returns 1 for ONCE, 2 for CONTINUOUS and 0 for OFF or anything else.
   */
  public int getCaptureFocusMode() {
    CameraSettings.CameraFocusMode mode = mEvvivoSDK.getCameraManager().getFocusMode();
    int focusMode = 0;
    if (mode == CameraSettings.CameraFocusMode.ONCE) {
      focusMode = 1;
    }
    else if (mode == CameraSettings.CameraFocusMode.CONTINUOUS) {
      focusMode = 2;
    }

    return focusMode;
  }

  /**
   * Uses the same 0, 1, 2 codes as getCaptureFocusMode; other values are ignored.
   */
  public void setCaptureFocusMode(int focusMode) {
    if (focusMode == 0) {
      mEvvivoSDK.getCameraManager().setFocusMode(CameraSettings.CameraFocusMode.OFF);
    }
    else if (focusMode == 1) {
      mEvvivoSDK.getCameraManager().setFocusMode(CameraSettings.CameraFocusMode.ONCE);
    }
    else if (focusMode == 2) {
      mEvvivoSDK.getCameraManager().setFocusMode(CameraSettings.CameraFocusMode.CONTINUOUS);
    }
  }

  public boolean isManualFocusAvailable() {
    return mEvvivoSDK.getCameraManager().isManualFocusAvailable();
  }

  public void setManualFocusDistance(float distance) {
    mEvvivoSDK.getCameraManager().setManualFocusDistance(distance);
  }

  /**
   * Read by startEvvivoNativeSDK and by getCameraInfo, so it should be set before either is
   * called.
   */
  public void enableCamera2(boolean enable) {
    mCamera2Enabled = enable;
  }

  /**
   * This and the following zoom, focus and flash methods go straight to the camera manager and
   * therefore need a started SDK.
   */
  public float getCaptureZoomLevel() {
    return mEvvivoSDK.getCameraManager().getCurrentZoomLevel();
  }

  public void setCaptureZoomLevel(float zoomLevel) {
    mEvvivoSDK.getCameraManager().setZoomLevel(zoomLevel);
  }

  public float getCaptureMaxZoomLevel() {
    return mEvvivoSDK.getCameraManager().getMaxZoomLevel();
  }


  public int getCaptureFlashMode() {
    boolean isActive = mEvvivoSDK.getCameraManager().isCameraFlashLightEnabled();

    // Unity receives 1 when the flash light is enabled and 0 otherwise.
    return isActive ? 1 : 0;
  }


  /**
   * Only 0 and 1 act; any other value leaves the flash unchanged.
   */
  public void setCaptureFlashMode(int on) {
    if (on == 0) {
      mEvvivoSDK.getCameraManager().disableCameraFlashLight();
    } else if (on == 1) {
      mEvvivoSDK.getCameraManager().enableCameraFlashLight();
    }
  }

  /**
   * Codes 0 to 3 map to AUTO, 640x480, 1280x720 and 1920x1080; unknown codes fall back to 640x480
   * and are logged, unlike convertRangeExtension which falls back silently.
   */
  private CameraSettings.CameraResolution convertResolution(int resolutionMode) {
    CameraSettings.CameraResolution resolution;

    switch (resolutionMode) {
      case 0:
        resolution = CameraSettings.CameraResolution.AUTO;
        break;
      case 1:
        resolution = CameraSettings.CameraResolution.SD_640x480;
        break;
      case 2:
        resolution = CameraSettings.CameraResolution.HD_1280x720;
        break;
      case 3:
        resolution = CameraSettings.CameraResolution.FULL_HD_1920x1080;
        break;
      default:
        resolution = CameraSettings.CameraResolution.SD_640x480;
        Log.e(TAG, "Unrecognized resolution mode selected: " + resolutionMode);
    }

    return resolution;
  }

  /**
   * Takes effect only before startEvvivoNativeSDK; afterwards the call is logged and ignored.
   */
  public void setCaptureDeviceResolution(int resolutionMode) {
    if (mEvvivoSDK == null) {
      mInitializationResolution = convertResolution(resolutionMode);
    }
    else {
      Log.e(TAG, "Cannot set camera resolution after the SDK started!");
    }
  }

  /**
   * Works before the SDK starts because it uses the static resolver with ctx. The result is
   * "width||height", for example "1280||720" when the resolver picks HD.
   */
  public String getCameraInfo(int cameraPosition, int cameraResolution) {
    CameraSize resolvedCameraResolution = EvvivoSDK.resolveCameraResolution(
          ctx,
          convertResolution(cameraResolution),
          convertCameraPosition(cameraPosition),
        mCamera2Enabled);
    return  Integer.toString(resolvedCameraResolution.getWidth()) + "||" + Integer.toString(resolvedCameraResolution.getHeight());
  }


  /**
   * These polling methods read mCurrentTargets, whose content reflects the latest tracker
   * callbacks.
   */
  public String getTrackedTargets() {
    return mCurrentTargets.getTargetNames();
  }

  public long[] getTargetIDs() {
    return mCurrentTargets.getIdArray();
  }

  public float[] getProjectionMatrix() {
    return mCurrentTargets.getProjectionMatrix();
  }

  public  float[] getModelViewMatrices() {
    return mCurrentTargets.getModelViewMatrixArray();
  }

  public float getTargetScale(String name, long id, int componentIndex) {
    return mCurrentTargets.getTargetScale(name, id, componentIndex);
  }

  /**
   * Each response is flattened by processCloudRecognitionServiceResponse and sent with the service
   * id; errors are sent as "code|message|id".
   */
  public void recognize(final long cloudRecognitionServiceId) {
    CloudRecognitionService cloudRecognitionService = mCloudRecognitionServices.get(cloudRecognitionServiceId);
    if (cloudRecognitionService == null) {
      Log.e(TAG, "Could not recognize because the CloudRecognitionService doesn't exist!");
    }
    else {
      cloudRecognitionService.recognize(new CloudRecognitionServiceListener() {
        @Override
        public void onResponse(CloudRecognitionServiceResponse cloudRecognitionServiceResponse) {
          SendMessage("CloudRecognitionServiceResponseSuccessful", processCloudRecognitionServiceResponse(cloudRecognitionServiceResponse, cloudRecognitionServiceId));
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
          SendErrorMessage("CloudRecognitionServiceResponseFailed", errorCode, errorMessage, cloudRecognitionServiceId);
        }
      });
    }
  }

  public void startContinuousRecognition(double interval, final long cloudRecognitionServiceId) {
    CloudRecognitionService cloudRecognitionService = mCloudRecognitionServices.get(cloudRecognitionServiceId);
    if (cloudRecognitionService == null) {
      Log.e(TAG, "Could not start continuous recognition because the CloudRecognitionService doesn't exist");
    }
    else {
      // Unity passes the interval in seconds and it is converted to milliseconds, so 1.5 becomes
      // 1500.0.
      cloudRecognitionService.startContinuousRecognition(interval * 1000.0, new ContinuousCloudRecognitionServiceInterruptionListener() {
        @Override
        public void onInterruption(int suggestedInterval) {
          // The suggested interval is an int formatted as a double, so 1500 for service 7 sends
          // "1500.0|7".
          SendMessage("CloudRecognitionServiceResponseInterruption", Double.toString(suggestedInterval) + "|" + cloudRecognitionServiceId);
        }
      }, new CloudRecognitionServiceListener() {
        @Override
        public void onResponse(CloudRecognitionServiceResponse cloudRecognitionServiceResponse) {
          SendMessage("CloudRecognitionServiceResponseSuccessful", processCloudRecognitionServiceResponse(cloudRecognitionServiceResponse, cloudRecognitionServiceId));
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
          SendErrorMessage("CloudRecognitionServiceResponseFailed", errorCode, errorMessage, cloudRecognitionServiceId);
        }
      });
    }
  }

  public void stopContinuousRecognition(long cloudRecognitionServiceId) {
    CloudRecognitionService cloudRecognitionService = mCloudRecognitionServices.get(cloudRecognitionServiceId);
    if (cloudRecognitionService == null) {
      Log.e(TAG, "Could not stop continuous recognition because the CloudRecognitionService doesn't exist!");
    }
    else {
      cloudRecognitionService.stopContinuousRecognition();
    }
  }

  /**
   * Format is the id, "|||", and true or false; when recognized a "|" and each target entry as
   * "||key|value" follow, then another "|" and each metadata entry the same way. For id 7, target
   * {name=a} and metadata {x=1} this gives "7|||true|||name|a|||x|1"; unrecognized gives
   * "7|||false".
   */
  private String processCloudRecognitionServiceResponse(CloudRecognitionServiceResponse cloudRecognitionServiceResponse, long id) {
    StringBuilder stringBuilder = new StringBuilder();
    stringBuilder.append(id).append("|||").append(cloudRecognitionServiceResponse.isRecognized() ? "true" : "false");
    if (cloudRecognitionServiceResponse.isRecognized()) {
      stringBuilder.append("|");
      for (Map.Entry<String, String> targetInformation : cloudRecognitionServiceResponse.getTargetInformations().entrySet()) {
        stringBuilder.append("||").append(targetInformation.getKey()).append("|").append(targetInformation.getValue());
      }
      stringBuilder.append("|");
      for (Map.Entry<String, String> metaData : cloudRecognitionServiceResponse.getMetadata().entrySet()) {
        stringBuilder.append("||").append(metaData.getKey()).append("|").append(metaData.getValue());
      }
    }
    return stringBuilder.toString();
  }


  @Override
  public void onTargetsLoaded(ImageTracker imageTracker) {
    SendMessage("ImageTrackerFinishedLoading");
  }

  @Override
  public void onErrorLoadingTargets(ImageTracker imageTracker, int errorCode, String errorMessage) {
    SendErrorMessage("ErrorLoadingImageTracker", errorCode, errorMessage);
  }

  @Override
  public void onImageRecognized(ImageTracker imageTracker, ImageTarget imageTarget) {
    // The image scale has two components, so the third scale value stored below is fixed at 1.0.
    Vector2<Float> scale = imageTarget.getTargetScale();

    // Both matrices start zero-filled; onImageTracked supplies the real projection and view
    // matrices.
    mCurrentTargets.addTarget(
        imageTarget.getName(),
        imageTarget.getUniqueId(),
        new float[16],
        new float[16],
        scale.x,
        scale.y,
        1.0f);

    mImageTargets.add(imageTarget);
  }

  @Override
  public void onImageTracked(ImageTracker imageTracker, ImageTarget imageTarget) {
    mCurrentTargets.updateTarget(imageTarget.getName(),
        imageTarget.getUniqueId(),
        imageTarget.getProjectionMatrix(),
        imageTarget.getViewMatrix());
  }

  @Override
  public void onImageLost(ImageTracker imageTracker, ImageTarget imageTarget) {
    mCurrentTargets.removeTarget(imageTarget.getName(),
        imageTarget.getUniqueId());

    mImageTargets.remove(imageTarget);
  }

  @Override
  public void onExtendedTrackingQualityChanged(ImageTracker imageTracker, ImageTarget imageTarget, int oldTrackingQuality, int newTrackingQuality) {
    // Sent as "name|quality"; the old quality value is not forwarded.
    SendMessage("UpdateExtendedTrackingQualityForTarget", imageTarget.getName() + "|" + newTrackingQuality);
  }

  /**
   * A target matches only when both unique id and name agree; a miss is logged at verbose level
   * and returns null.
   */
  private ImageTarget findImageTarget(String name, long uid)
  {
    for (ImageTarget item : mImageTargets)
    {
      if (item.getUniqueId() == uid && item.getName().equals(name))
      {
        return item;
      }
    }
    Log.v(TAG, "Image target not found!");
    return null;
  }

  /**
   * Returns -1.0 when either target is not currently recognized, otherwise the SDK's distance
   * between the two.
   */
  public float computeDistanceBetweenTargets(String firstTargetName, long firstTargetId, String secondTargetName, long secondTargetId) {
    float distance = -1.0f;
    ImageTarget firstImageTarget = findImageTarget(firstTargetName, firstTargetId);
    ImageTarget secondImageTarget = findImageTarget(secondTargetName, secondTargetId);
    if (firstImageTarget != null && secondImageTarget != null) {
      distance = firstImageTarget.getDistanceToImageTarget(secondImageTarget);
    }
    return distance;
  }

  /**
   * Also returns -1.0 when the target is not in mImageTargets.
   */
  public float computeCameraDistanceToTarget(String targetName, long targetId) {
    float distance = -1.0f;
    ImageTarget imageTarget = findImageTarget(targetName, targetId);
    if (imageTarget != null) {
      distance = imageTarget.getDistanceToTarget();
    }
    return distance;
  }

  @Override
  public void onTargetsLoaded(ObjectTracker objectTracker) {
    SendMessage("ObjectTrackerFinishedLoading");
  }

  @Override
  public void onErrorLoadingTargets(ObjectTracker objectTracker, int errorCode, String errorMessage) {
    SendErrorMessage("ErrorLoadingObjectTracker", errorCode, errorMessage);
  }

  @Override
  public void onObjectRecognized(ObjectTracker objectTracker, ObjectTarget objectTarget) {
    Vector3<Float> scale = objectTarget.getTargetScale();

    // The object's own scale has three components, unlike image targets whose depth is fixed at
    // 1.0.
    mCurrentTargets.addTarget(
        objectTarget.getName(),
        0, //object targets only have one object
        new float[16],
        new float[16],
        scale.x,
        scale.y,
        scale.z);
  }

  @Override
  public void onObjectTracked(ObjectTracker objectTracker, ObjectTarget objectTarget) {

    mCurrentTargets.updateTarget(objectTarget.getName(),
        0,
        objectTarget.getProjectionMatrix(),
        objectTarget.getViewMatrix());
  }

  @Override
  public void onObjectLost(ObjectTracker objectTracker, ObjectTarget objectTarget) {

    mCurrentTargets.removeTarget(objectTarget.getName(),
        0);
  }


  /**
   * The int is used as an index into InstantTrackingState.values(); a value outside that range
   * throws ArrayIndexOutOfBoundsException.
   */
  public void setState(int state) {
    if (mInstantTracker != null) {
      mInstantTracker.setState(InstantTrackingState.values()[state]);
    }
    else {
      Log.e(TAG, "Could not switch state because the Instant Tracker doesn't exist!");
    }
  }

  public void setDeviceHeightAboveGround(float deviceHeight) {
    if (mInstantTracker != null) {
      mInstantTracker.setDeviceHeightAboveGround(deviceHeight);
    }
    else {
      Log.e(TAG, "Could not set device height above ground because the Instant Tracker doesn't exist!");
    }
  }

  public void setTrackingPlaneOrientation(float angle) {
    if (mInstantTracker != null) {
      mInstantTracker.setTrackingPlaneOrientation(angle);
    }
    else {
      Log.e(TAG, "Could not set tracking plane orientation because the Instant Tracker doesn't exist!");
    }
  }

  /**
   * Does nothing without an instant tracker. Numbers use five decimals in Locale.US so the decimal
   * point is always a dot; x=100, y=200 with world (1, 2, 3) sends
   * "100.00000|200.00000|-1.00000|3.00000|-2.00000", the world axes being reordered to x, z, y
   * with x and y negated.
   */
  public void convertScreenCoordinate(float x, float y) {
    if( mInstantTracker != null ) {
      final Vector2<Float> screenCoordinates = new Vector2<Float>();
      screenCoordinates.x = x;
      screenCoordinates.y = y;
      mInstantTracker.convertScreenCoordinateToPointCloudCoordinate(screenCoordinates, new InstantTrackerScenePickingCallback() {
        @Override
        public void onCompletion(boolean success, Vector3<Float> worldSpaceCoordinates) {
          StringBuilder stringBuilder = new StringBuilder();

          stringBuilder.append(String.format(Locale.US, "%.5f", screenCoordinates.x));
          stringBuilder.append(String.format(Locale.US, "|%.5f", screenCoordinates.y));
          if (success) {
            stringBuilder.append(String.format(Locale.US, "|%.5f", -worldSpaceCoordinates.x));
            stringBuilder.append(String.format(Locale.US, "|%.5f", worldSpaceCoordinates.z));
            stringBuilder.append(String.format(Locale.US, "|%.5f", -worldSpaceCoordinates.y));
            SendMessage("ScreenCoordinateConversionSuccessful", stringBuilder.toString());
          }
          else {
            // On failure only the screen coordinates are sent, so Unity can still match the reply
            // to its request.
            SendMessage("ScreenCoordinateConversionFailed", stringBuilder.toString());
          }
        }
      });
    }
  }

  /**
   * Starts the background thread on first use so the SDK delivers the callback on that handler.
   * The message is "count|pointer", for example "250|123456"; the pointer is also kept for
   * clearPointCloudBuffers.
   */
  public void requestPointCloud() {
    if( mInstantTracker != null ) {
        if (mBackgroundThread == null) {
            startBackgroundThread();
        }
      mInstantTracker.requestCurrentPointCloudNativePointer(new InstantTracker.PointCloudNativeCallback()
                                                            {
                                                              @Override
                                                              public void onCompletion(long nativePointer, long pointCount) {
                                                                mCurrentPointCloudPointer = nativePointer;

                                                                String pcSize = String.format(Locale.US, "%d", (int)(pointCount));
                                                                String pcPointer = String.format(Locale.US, "|%d", nativePointer);

                                                                SendMessage("PointCloudRequestFinished", pcSize + pcPointer);
                                                              }
                                                            }, mBackgroundHandler);
    }
  }

  /**
   * Both addresses come from Unity and are passed through unchanged together with the point count.
   */
  public void transferPointCloud(long pointCloudCoordinates, long pointCloudIndices, int pointCount) {
    transferPointCloudInternal(pointCloudCoordinates, pointCloudIndices, pointCount);
  }

  public void clearPointCloudBuffers() {
      // Releases the buffer from the latest request, then zeroes the pointer so a repeated call
      // passes 0.
      clearPointCloudBuffersInternal(mCurrentPointCloudPointer);
      mCurrentPointCloudPointer = 0;
  }

    private void startBackgroundThread() {
        mBackgroundThread = new HandlerThread("PointCloudHandler");
        mBackgroundThread.start();
        // The handler is bound to the new thread's looper, so work posted to it runs on that
        // thread.
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    private void stopBackgroundThread() {
        // quitSafely lets already queued callbacks finish before the looper stops, and join waits
        // for the thread to end; if the join is interrupted the fields keep their values and the
        // stack trace is printed.
        mBackgroundThread.quitSafely();
        try {
            mBackgroundThread.join();
            mBackgroundThread = null;
            mBackgroundHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

  @Override
  public void onStateChanged(InstantTracker instantTracker, InstantTrackingState instantTrackingState) {
      // Clearing here empties the store so the next onInitializationPoseChanged adds a fresh
      // "instant_target" entry; Unity then receives the state's numeric value.
      mCurrentTargets.clear();
    SendMessage("InstantTrackerChangedState", instantTrackingState.getValue());
  }

  @Override
  public void onInitializationPoseChanged(InstantTracker instantTracker, InitializationPose initializationPose) {
    // The first pose while initializing adds "instant_target" with id 0 and unit scale; later
    // poses only update the matrices of id 0.
    if (mCurrentTargets.size() == 0) {
      mCurrentTargets.addTarget(
          "instant_target",
          0,
          initializationPose.getProjectionMatrix(),
          initializationPose.getViewMatrix(),
          1.0f,
          1.0f,
          1.0f
      );
    }
    else {
      mCurrentTargets.updateTarget(
          0,
          initializationPose.getProjectionMatrix(),
          initializationPose.getViewMatrix()
      );
    }
  }

  @Override
  public void onTrackingStarted(InstantTracker instantTracker) {
      // Adds the target with zero matrices; onTracked fills in real matrices for id 0.
      mCurrentTargets.addTarget(
        "instant_target",
        0,
        new float[16],
        new float[16],
        1.0f,
        1.0f,
        1.0f);
  }

  @Override
  public void onTracked(InstantTracker instantTracker, InstantTarget instantTarget) {
      mCurrentTargets.updateTarget(
          0,
          instantTarget.getProjectionMatrix(),
          instantTarget.getViewMatrix()
      );
  }

  @Override
  public void onTrackingStopped(InstantTracker instantTracker) {
      // Leaves the store empty so Unity stops seeing the instant target.
      mCurrentTargets.clear();
  }

    /**
     * Requires a started SDK. The lock must exist before any frame is exchanged, so it is created
     * first; registration errors reach Unity as "code|message" under ErrorRegisteringPlugin.
     */
    public void registerPlugin(String unityObjectName) {
        mFrameLock = new ReentrantLock();

        mEvvivoSDK.getPluginManager().registerNativePlugins("UnityPlugin", "UnityPlugin", new PluginManager.PluginErrorCallback() {
            @Override
            public void onRegisterError(int errorCode, String errorMessage) {
                SendErrorMessage("ErrorRegisteringPlugin", errorCode, errorMessage);
            }
        });
        initNative();
    }

    public void deregisterPlugin() {
        mEvvivoSDK.getPluginManager().deregisterNativePlugin("UnityPlugin");
    }

    /**
     * Stores only the address and metadata of the frame, without copying; if a second frame
     * arrives before getCameraFrame runs, the first is replaced and never delivered.
     */
    public void cameraFrameAvailable(long frameData, int frameDataSize, int width, int height, int colorSpace, boolean hasStrides){
        mFrameLock.lock();

        mNextFrameWidth = width;
        mNextFrameHeight = height;
        mNextFrameSize = frameDataSize;
        mNextFrameData = frameData;
        mNextFrameColorSpace = colorSpace;
        mNextFrameHasStrides = hasStrides;

        mNewCameraFrameAvailable = true;
        mFrameLock.unlock();
    }

    /**
     * Returns true and fills frameWrapper only when a frame arrived since the last call; otherwise
     * returns false. copyMemory gets the previous buffer and its size and returns the address that
     * becomes the current buffer, which fillFrameStruct then describes.
     */
    public boolean getCameraFrame(long frameWrapper){

        mFrameLock.lock();
        if(mNewCameraFrameAvailable){
            mCurrentFrameData = copyMemory(mCurrentFrameData, mCurrentFrameSize, mNextFrameData, mNextFrameSize);
            mCurrentFrameSize = mNextFrameSize;
            fillFrameStruct(frameWrapper, mCurrentFrameData, mCurrentFrameSize, mNextFrameWidth, mNextFrameHeight, mNextFrameColorSpace, mNextFrameHasStrides);
            mNewCameraFrameAvailable = false;
            // The lock is released on both return paths, since a missed unlock would block the
            // next cameraFrameAvailable.
            mFrameLock.unlock();
            return true;
        }

        mFrameLock.unlock();
        return false;
    }

    public void registerInputPlugin() {
        if(!mInputPluginRegistered) {
            // The flag is set before registration, so updateAndDraw starts calling nativeUpdate
            // from the next frame; the stored texture id is then passed to native code.
            mInputPluginRegistered = true;
            mEvvivoSDK.getPluginManager().registerNativePlugins("UnityPlugin", "UnityInputPlugin", new PluginManager.PluginErrorCallback() {
                @Override
                public void onRegisterError(int errorCode, String errorMessage) {
                    SendErrorMessage("ErrorRegisteringInputPlugin", errorCode, errorMessage);
                }
            });
            initInputPluginNative();
            nativeSetRenderTargetTextureId(mRenderTargetTextureId);
        } else {
            Log.e(TAG, "Input plugin already registered");
        }
    }

    /**
     * Only clears the flag, which stops nativeUpdate and the OnCameraReleased message; no native
     * deregistration happens here.
     */
    public void deregisterInputPlugin() {
        if(mInputPluginRegistered) {
            mInputPluginRegistered = false;
        } else {
            Log.e(TAG, "No input plugin registered");
        }
    }

    /**
     * This and the following setters forward directly to the native input plugin and take effect
     * only through its per-frame work.
     */
    public void newCameraFrame(int frameIndex, int frameDataSize, long frameData) {
        nativeNewCameraFrame(frameIndex, frameDataSize, frameData);
    }

    public void enableMirroring(boolean enable) {
        nativeEnableMirroring(enable);
    }

    public void setInvertedFrame(boolean inverted) {
        nativeSetInvertedFrame(inverted);
    }

    public void setMirroredFrame(boolean mirrored) {
        nativeSetMirroredFrame(mirrored);
    }

    public void setFrameColorSpace(int colorSpace) {
        nativeSetFrameColorSpace(colorSpace);
    }

    public void setFrameSize(int width, int height) {
        nativeSetFrameSize(width, height);
    }

    public void setHorizontalAngle(float angle) {
        nativeSetHorizontalAngle(angle);
    }

    public void setInputFrameRendering(boolean drawFrame) {
        nativeSetInputFrameRendering(drawFrame);
    }

    public long getPresentableInputFrameIndex() {
        return nativeGetPresentableInputFrameIndex();
    }

    public String getSDKBuildInformation() {
        SDKBuildInformation buildInfo = EvvivoSDK.getSDKBuildInformation();
        // Returned as "configuration||date||build number||version", split by Unity on the double
        // pipes.
        return buildInfo.getBuildConfiguration() + "||" + buildInfo.getBuildDate() + "||" + buildInfo.getBuildNumber() + "||" + EvvivoSDK.getSDKVersion();
    }


  private void SendMessage(String methodName) {
    // Messages without data still send an empty string, because UnitySendMessage always takes a
    // value.
    SendMessage(methodName, "");
  }

  private void SendMessage(String methodName, int intParameter) {
    SendMessage(methodName, Integer.toString(intParameter));
  }

  private void SendMessage(String methodName, long longParameter) {
      SendMessage(methodName, Long.toString(longParameter));
  }

  private void SendErrorMessage(String methodName, int errorCode, String errorMessage) {
    // Error payload is "code|message", for example "3|not found".
    SendMessage(methodName, Integer.toString(errorCode) + "|" + errorMessage);
  }

  private void SendErrorMessage(String methodName, int errorCode, String errorMessage, long id) {
    // Adds the resource or service id, for example "3|not found|42", so Unity can tell which
    // object failed.
    SendMessage(methodName, Integer.toString(errorCode) + "|" + errorMessage + "|" + id);
  }

  private void SendMessage(String methodName, String value) {
    // Every message goes to the game object named in mTrackerManagerName with the method name
    // given.
    UnityPlayer.UnitySendMessage(mTrackerManagerName, methodName, value);
  }

    /**
     * These are implemented in the UnityPlugin library; calling any of them before
     * startEvvivoNativeSDK has loaded it throws UnsatisfiedLinkError.
     */
    private native void clearPointCloudBuffersInternal(long pointCloudInternalPointer);

    private native void transferPointCloudInternal(long pointCloudCoordinates, long pointCloudIndices, int pointCount);

    private native void initNative();

    private native long copyMemory(long destination, int destinationLen, long source, int sourceLen);

    private native void fillFrameStruct(long frameWrapper, long address, int dataLen, int width, int height, int colorSpace, boolean hasStrides);

    private native void initInputPluginNative();

    private native void nativeUpdate();

    private native void nativeNewCameraFrame(int index, int dataSize, long address);

    private native void nativeEnableMirroring(boolean enable);

    private native void nativeSetInvertedFrame(boolean inverted);

    private native void nativeSetMirroredFrame(boolean mirrored);

    private native void nativeSetFrameColorSpace(int colorSpace);

    private native void nativeSetFrameSize(int width, int height);

    private native void nativeSetHorizontalAngle(float angle);

    private native void nativeSetInputFrameRendering(boolean drawFrame);

    private native long nativeGetPresentableInputFrameIndex();

    private native void nativeSetRenderTargetTextureId(int textureId);
}
