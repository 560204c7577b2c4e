/*
 * Streams frames from an Android camera2 device into a native camera interface, and exposes zoom,
 * focus, flash and camera-position controls on top of it. startCamera starts a handler thread,
 * opens the camera found for the wanted position, and sends field of view, mirroring and sensor
 * positioning to the native interface. The open and configure callbacks then build a YUV
 * ImageReader, a capture session and a repeating request. Each arriving image's Y, U and V planes
 * go to the native side. Setters change the shared requestBuilder and resubmit it. stopCamera
 * closes the session, device, reader and thread in that order, and callbacks check the
 * STARTED/STOPPED state to detect a stop that happened while they were pending.
 */
package com.evvivo.common.camera.internal;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Size;
import android.util.SizeF;

import com.evvivo.common.camera.CameraSettings;
import com.evvivo.common.camera.CameraSize;
import com.evvivo.common.log.internal.Logger;
import com.evvivo.common.orientation.internal.OrientationObserver;
import com.evvivo.common.startup.StartupConfiguration;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Camera2 types exist only from API 21, so the annotation limits lint checks to that level and
 * above.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class Camera2Controller implements CameraController, CameraSettingsControl, OrientationObserver {
    @NonNull
    private final String logTag = getClass().getSimpleName();


    /**
     * Gets onCameraOpened once the first repeating request is submitted, onCameraReleased from
     * every stopCamera call, and onCameraError on failures.
     */
    @NonNull
    private final CameraEventListener listener;
    /**
     * When this is null, startCamera reports an error and returns false, and
     * getAvailableCameraPositions returns an empty array.
     */
    @Nullable
    private final CameraManager cameraManager;
    private final boolean cameraLandscape;
    /**
     * Fixed at construction; sizes both the ImageReader and the preview size sent to the native
     * interface.
     */
    @NonNull
    private final CameraSize previewSize;
    /**
     * Passed to the native interface when it is created, and again in onConfigured, so a value set
     * before the session exists still reaches it.
     */
    private int textureId;
    @NonNull
    private CameraSettings.CameraPosition cameraPosition;
    @NonNull
    private CameraSettings.CameraFocusMode focusMode;
    /**
     * Normalized focus position, clamped to 0..1 before use; 1 maps to a lens distance of 0 and 0
     * maps to the lens minimum focus distance.
     */
    private float manualFocusDistance;
    private boolean flashEnabled;
    /**
     * Last applied zoom; it starts at 0, which gives a crop inset of 0, i.e. the full sensor
     * array, and onConfigured reapplies it to each new session.
     */
    private float zoom;
    /**
     * Set by startCamera and not cleared by stopCamera, so the getters keep answering for the last
     * opened camera.
     */
    @Nullable
    private CameraCharacteristics characteristics;
    /**
     * Created in onOpened and closed in stopCamera; its surface is the only output of the capture
     * session.
     */
    @Nullable
    private ImageReader imageReader;
    /**
     * The thread and its handler are created together and cleared together, and all camera,
     * session and image callbacks run on them.
     */
    @Nullable
    private HandlerThread backgroundThread;
    @Nullable
    private Handler backgroundHandler;
    @Nullable
    private AndroidCameraInterface cameraInterface;
    /**
     * Created in onConfigured; every setter edits it and resubmits it, and setters that find it
     * null do nothing.
     */
    @Nullable
    private CaptureRequest.Builder requestBuilder;
    /**
     * Assigned only after a capture session has been requested, so a non-null value means onOpened
     * got that far.
     */
    @Nullable
    private CameraDevice cameraDevice;
    @Nullable
    private CameraCaptureSession captureSession;
    /**
     * STARTED from the moment startCamera finds a camera id until stopCamera; pending callbacks
     * compare against it to detect a stop that happened in between.
     */
    @NonNull
    private CameraState state = CameraState.STOPPED;

    /**
     * Only reads configuration and system services; no camera is opened here, and zoom and flash
     * start at 0 and off.
     */
    Camera2Controller(@NonNull Context context, @NonNull StartupConfiguration configuration, @NonNull CameraEventListener listener, int textureId) {
        this.listener = listener;
        this.textureId = textureId;

        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        cameraLandscape = CameraUtils.isLandscape(context);
        previewSize = CameraUtils.calculatePreviewSize(context, configuration.getCameraResolution(), configuration.getCameraPosition(), true);
        cameraPosition = configuration.getCameraPosition();
        focusMode = configuration.getCameraFocusMode();
        manualFocusDistance = configuration.getCameraManualFocusDistance();
    }

    /**
     * Submits the request to repeat on every frame, with no per-frame result callback. It needs a
     * device, a session and a handler; otherwise it only logs. An access failure tears everything
     * down through resetOnError.
     */
    @SuppressWarnings("ConstantConditions")
    private void setRepeatingRequest(@NonNull CaptureRequest captureRequest) {
        if (cameraDevice != null && captureSession != null && backgroundHandler != null) {
            try {
                captureSession.setRepeatingRequest(captureRequest, null, backgroundHandler);
            } catch (CameraAccessException ex) {
                Logger.error(logTag, "onConfigured: Could not create a capture request.", ex);
                resetOnError();
            }
        } else {
            Logger.error(logTag, "setRepeatingRequest: no camera or capture session");
        }
    }

    /**
     * Rebuilds the request from requestBuilder so that changes made by a setter take effect on the
     * running session.
     */
    @SuppressWarnings("ConstantConditions")
    private void updateRepeatingRequest() {
        if (requestBuilder == null) {
            Logger.error(logTag, "setRepeatingRequest: no requestBuilder available");
        } else {
            setRepeatingRequest(requestBuilder.build());
        }
    }

    /**
     * Returns horizontal and vertical angles in a two-element array, falling back to 54 and 42
     * until characteristics exist or when sensor size or focal lengths are missing.
     */
    @NonNull
    private float[] calculateFieldOfView() {
        // Default values when something goes wrong
        float[] fieldOfView = new float[]{54, 42};

        if(characteristics == null) {
            Logger.error(logTag, "calculateFieldOfView: characteristics not set -> fov = 54.0,42.0");
        } else {
            SizeF physicalSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
            float[] focalLengths = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);

            if (physicalSize == null) {
                Logger.error(logTag, "Could not get the physical size of the camera sensor -> fov = 54.0,42.0");
            } else if (focalLengths == null) {
                Logger.error(logTag, "Could not get the available focal lengths -> fov = 54.0,42.0");
            } else {
                // Both angles use the first listed focal length, with the sensor's physical width
                // for the first and its height for the second.
                float[] physicalFieldOfView = new float[]{CameraUtils.calculateFieldOfView(physicalSize.getWidth(), focalLengths[0]), CameraUtils.calculateFieldOfView(physicalSize.getHeight(), focalLengths[0])};

                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (map != null) {
                    // The first YUV_420_888 output size serves as the full image size against
                    // which the preview size is compared; zoom is passed scaled by 100.
                    Size imageSize = map.getOutputSizes(ImageFormat.YUV_420_888)[0];
                    fieldOfView = CameraUtils.adjustFieldOfView(physicalFieldOfView[0], physicalFieldOfView[1], this.zoom * 100.0f, previewSize, new CameraSize(imageSize.getWidth(), imageSize.getHeight()));
                } else {
                    throw new NullPointerException("StreamConfigurationMap is not available.");
                }
            }
        }

        return fieldOfView;
    }

    /**
     * stopCamera runs first and already calls onCameraReleased, so the listener sees the release
     * before the error.
     */
    private void resetOnError() {
        stopCamera();
        listener.onCameraError();
    }

    private enum CameraState {
        STARTED,
        STOPPED
    }

    /**
     * Calling this twice keeps the existing thread, so a restart after stopCamera gets a fresh
     * thread because stopCamera clears it.
     */
    private void startBackgroundThread() {
        if (backgroundThread == null) {
            backgroundThread = new HandlerThread("CameraThread");
            backgroundThread.start();
            backgroundHandler = new Handler(backgroundThread.getLooper());
        } else {
            Logger.debug(logTag, "startBackgroundThread: background thread is already running");
        }
    }

    /**
     * quitSafely lets messages already queued run before the looper ends; the fields are cleared
     * in finally, even after an interruption.
     */
    private void stopBackgroundThread() {
        if (backgroundThread != null) {
            backgroundThread.quitSafely();
            try {
                // On the camera thread itself (an error callback) the looper quits after the
                // current message; waiting for it there would never end.
                if (backgroundThread != Thread.currentThread()) {
                    backgroundThread.join();
                }
            } catch (InterruptedException ex) {
                Logger.error(logTag, "stopBackgroundThread: interruption while safely stopping the thread", ex);
            } finally {
                backgroundThread = null;
                backgroundHandler = null;
            }
        } else {
            Logger.debug(logTag, "stopBackgroundThread: trying to stop non-existing thread");
        }
    }

    /**
     * Its callbacks arrive on backgroundHandler because openCamera is given that handler.
     */
    @NonNull
    private final CameraDevice.StateCallback cameraStateCallback = new CameraDevice.StateCallback() {
        // A disconnect stops everything and then reports the error.
        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            Logger.error(logTag, "onDisconnected: Camera disconnected.");
            resetOnError();
        }

        // Turns the error code into a text for the log and notifies the listener; unknown codes
        // log with an empty description. Unlike onDisconnected, this does not call stopCamera.
        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
            String errorDescription = "";
            if(error == ERROR_CAMERA_DEVICE) {
                errorDescription = "ERROR_CAMERA_DEVICE received, indicating that the camera device has encountered a fatal error.";
            } else if(error == ERROR_CAMERA_DISABLED) {
                errorDescription = "ERROR_CAMERA_DISABLED received, indicating that the camera device could not be opened due to a device policy.";
            } else if(error == ERROR_CAMERA_IN_USE) {
                errorDescription = "ERROR_CAMERA_IN_USE received, indicating that the camera device is in use already.";
            } else if(error == ERROR_CAMERA_SERVICE) {
                errorDescription = "ERROR_CAMERA_SERVICE received, indicating that the camera service has encountered a fatal error.";
            } else if(error == ERROR_MAX_CAMERAS_IN_USE) {
                errorDescription = "ERROR_MAX_CAMERAS_IN_USE received, indicating that the camera device could not be opened because there are too many other open camera devices.";
            }
            Logger.error(logTag, "Callback function onError called." + errorDescription);
            listener.onCameraError();
        }

        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            // stopCamera may run between openCamera and this callback. In that case no reader or
            // session is created, and the device is closed again.
            if (state == CameraState.STOPPED) {
                Logger.error(logTag, "onOpened: Camera was already stopped.");
                camera.close();
            } else {
                // Holds at most two images at a time, so frames must be closed after use or
                // acquisition stalls.
                imageReader = ImageReader.newInstance(previewSize.getWidth(), previewSize.getHeight(), ImageFormat.YUV_420_888, 2);
                imageReader.setOnImageAvailableListener(imageAvailableListener, backgroundHandler);

                try {
                    camera.createCaptureSession(Collections.singletonList(imageReader.getSurface()), sessionStateCallback, backgroundHandler);
                    // Assigned after createCaptureSession returns. onConfigured reads cameraDevice
                    // and is delivered on the same backgroundHandler thread, so it cannot run
                    // before this line. If the call throws, cameraDevice stays null, so the device
                    // is closed here.
                    cameraDevice = camera;
                } catch (CameraAccessException ex) {
                    Logger.error(logTag, "onOpened: Could not create a capture session.", ex);
                    camera.close();
                    resetOnError();
                }
            }
        }
    };

    /**
     * Callbacks for the session created in onOpened, also delivered on backgroundHandler.
     */
    @NonNull
    private final CameraCaptureSession.StateCallback sessionStateCallback = new CameraCaptureSession.StateCallback() {
        // A session that cannot be configured ends the whole start attempt.
        @Override
        public void onConfigureFailed(@NonNull CameraCaptureSession session) {
            Logger.error(logTag, "onConfigureFailed: could not configure CameraCaptureSession");
            resetOnError();
        }

        // Builds the first repeating request from the stored settings: focus mode, clamped manual
        // focus, zoom crop and flash. It then sends the texture id, starts repeating and reports
        // the camera as opened.
        @Override
        public void onConfigured(@NonNull CameraCaptureSession session) {
            // Stored before anything else, so that the stopCamera inside resetOnError also closes
            // this session when a later step fails.
            captureSession = session;
            if (cameraDevice != null && imageReader != null) {
                try {
                    // The record template targets a steady frame rate, and the reader surface
                    // added next is the only output target.
                    requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                    requestBuilder.addTarget(imageReader.getSurface());

                    if (focusMode == CameraSettings.CameraFocusMode.CONTINUOUS) {
                        requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
                        requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
                    } else if (focusMode == CameraSettings.CameraFocusMode.ONCE) {
                        requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO);
                        requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
                    } else if (focusMode == CameraSettings.CameraFocusMode.OFF) {
                        requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF);
                    }

                    // Clamps out-of-range values, e.g. 1.4 becomes 1 and -0.2 becomes 0, so the
                    // distance below stays between 0 and the lens minimum.
                    manualFocusDistance = (manualFocusDistance >= 0f && manualFocusDistance <= 1f) ? manualFocusDistance : ((manualFocusDistance < 0f) ? 0f : 1f);

                    if (characteristics != null) {
                        if (CameraUtils.isCapabilityAvailable(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR, characteristics)) {
                            Float minFocusDistance = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
                            // Camera2 gives the minimum focus distance in diopters; with a minimum
                            // of 10 and a setting of 0.25 the lens gets 0.75 × 10 = 7.5, and a
                            // setting of 1 gives 0, which is infinity.
                            float focusDistance = (1.0f - manualFocusDistance) * ((minFocusDistance != null) ? minFocusDistance : 0);
                            requestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, focusDistance);
                        }

                        // Clamps the stored zoom to the current camera's maximum, because the
                        // value may come from a previous camera.
                        float maxZoom = getMaxZoom();
                        if (zoom > maxZoom) {
                            zoom = maxZoom;
                        }

                        Rect rect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                        if (rect != null) {
                            // Worked example for a 4000-wide array with a maxZoom of 4 and a zoom
                            // of 1.5: 4000 / 4 = 1000, widthMax = 3000, integer 3000 / 10 = 300,
                            // 300 × 1.5 = 450. Clearing the low two bits gives 448, so the crop
                            // runs from 448 to 3552.
                            int widthDifference = (int) (rect.width() / maxZoom);
                            int heightDifference = (int) (rect.height() / maxZoom);

                            int widthMax = rect.width() - widthDifference;
                            int heightMax = rect.height() - heightDifference;

                            widthDifference = (int) (widthMax / 10 * zoom);
                            heightDifference = (int) (heightMax / 10 * zoom);

                            // Rounds each inset down to a multiple of 4.
                            widthDifference &= ~0x3;
                            heightDifference &= ~0x3;

                            Rect newRect = new Rect(widthDifference, heightDifference, rect.width() - widthDifference, rect.height() - heightDifference);
                            requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, newRect);
                        }
                    }

                    if(flashEnabled) {
                        requestBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_TORCH);
                    } else {
                        requestBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF);
                    }

                    // Repeats the stored texture id on the native interface in case it was set
                    // while no interface existed.
                    setTargetTextureId(textureId);
                    setRepeatingRequest(requestBuilder.build());
                    listener.onCameraOpened();
                } catch (CameraAccessException ex) {
                    Logger.error(logTag, "onConfigured: Could not create a capture request.", ex);
                    resetOnError();
                }
            } else {
                Logger.error(logTag, "onConfigured: Camera was already stopped.");
                resetOnError();
            }
        }
    };

    /**
     * Runs on backgroundHandler for every frame the reader receives.
     */
    @NonNull
    private final ImageReader.OnImageAvailableListener imageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            if(cameraInterface == null) {
                Logger.error(logTag, "onImageAvailable: AndroidCameraInterface is not initialized.");
                resetOnError();
            } else {
                // Takes the newest frame and drops older queued ones, so a slow consumer skips
                // frames instead of falling behind.
                Image image = reader.acquireLatestImage();

                if (image != null) {
                    Image.Plane[] planes = image.getPlanes();
                    if (planes != null) {
                        // In YUV_420_888, plane 0 is Y and planes 1 and 2 are U and V. They share
                        // one pixel stride, which is 1 for planar and 2 for interleaved chroma, so
                        // only U's strides are passed.
                        int uPixelStride = planes[1].getPixelStride();
                        int uRowStride = planes[1].getRowStride();
                        int yRowStride = planes[0].getRowStride();

                        ByteBuffer yBuffer = planes[0].getBuffer();
                        ByteBuffer uBuffer = planes[1].getBuffer();
                        ByteBuffer vBuffer = planes[2].getBuffer();

                        cameraInterface.updateYUV(yBuffer, uBuffer, vBuffer, yRowStride, uRowStride, uPixelStride);
                        // Closing returns the image to the reader's two-image pool after the
                        // native side has used the buffers.
                        image.close();
                    }
                }
            }
        }
    };

    /**
     * Wraps the given native pointer and sends it the texture id, preview size and landscape flag.
     * It must run before startCamera for field of view, mirroring and sensor positioning to reach
     * the native side.
     */
    @Override
    public long createNativeInterface(long ptr) {
        cameraInterface = new AndroidCameraInterface(ptr);
        cameraInterface.setTargetTextureId(textureId);
        cameraInterface.updatePreviewSize(previewSize.getWidth(), previewSize.getHeight());
        cameraInterface.setCameraLandscape(cameraLandscape);

        return cameraInterface.getNativePtr();
    }

    /**
     * Uses the same crop computation as onConfigured, but only once a session exists, and stores
     * the zoom only when the active array size is known. Values above the maximum are clamped
     * before they are stored.
     */
    @Override
    public void setZoom(float zoom) {
        if(characteristics != null && requestBuilder != null) {
            float maxZoom = getMaxZoom();

            if (zoom > maxZoom) {
                zoom = maxZoom;
            }

            Rect rect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            if (rect != null) {
                int widthDifference = (int) (rect.width() / maxZoom);
                int heightDifference = (int) (rect.height() / maxZoom);

                int widthMax = rect.width() - widthDifference;
                int heightMax = rect.height() - heightDifference;

                widthDifference = (int) (widthMax / 10 * zoom);
                heightDifference = (int) (heightMax / 10 * zoom);

                widthDifference &= ~0x3;
                heightDifference &= ~0x3;

                Rect newRect = new Rect(widthDifference, heightDifference, rect.width() - widthDifference, rect.height() - heightDifference);

                requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, newRect);
                this.zoom = zoom;

                updateRepeatingRequest();
            }
        }
    }

    /**
     * Rotation changes are ignored by this controller.
     */
    @Override
    public void onViewportChanged(int rotation) {
    }

    /**
     * Only applied once a session exists; a null, unchanged or early mode is dropped without being
     * stored, so it does not carry over into the next onConfigured.
     */
    @Override
    public void setFocusMode(@Nullable CameraSettings.CameraFocusMode focusMode) {
        if(requestBuilder != null && focusMode != null && focusMode != this.focusMode) {
            //noinspection IfCanBeSwitch
            if (focusMode == CameraSettings.CameraFocusMode.CONTINUOUS) {
                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
                requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
            } else if (focusMode == CameraSettings.CameraFocusMode.ONCE) {
                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO);
                requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
            } else if (focusMode == CameraSettings.CameraFocusMode.OFF) {
                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF);
            } else {
                return;
            }

            this.focusMode = focusMode;
            updateRepeatingRequest();
        }
    }

    /**
     * Stores the new position and, while started, restarts the camera so that a new id is looked
     * up; while stopped, the next startCamera uses it.
     */
    @Override
    public void setCameraPosition(@Nullable CameraSettings.CameraPosition positionWanted) {
        if (cameraPosition != positionWanted && positionWanted != null) {
            this.cameraPosition = positionWanted;
            if (state == CameraState.STARTED) {
                stopCamera();
                startCamera();
            }
        }
    }

    /**
     * Flash is a torch that stays on across frames; before a session exists the call is dropped
     * and the field keeps its old value.
     */
    @Override
    public void setFlashEnabled(boolean flashEnabled) {
        if (requestBuilder != null) {
            this.flashEnabled = flashEnabled;

            if (flashEnabled) {
                requestBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_TORCH);
            } else {
                requestBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF);
            }

            updateRepeatingRequest();
        }
    }

    /**
     * Returns true once openCamera has been requested; the device itself arrives later in
     * onOpened. It returns false when there is no manager or handler, no camera for the position,
     * or an access failure.
     */
    @SuppressLint("MissingPermission")
    @Override
    public boolean startCamera() {
        if (cameraManager == null) {
            Logger.error(logTag, "startCamera: Could not get CameraManager.");
            listener.onCameraError();
            return false;
        }
        startBackgroundThread();

        if (backgroundHandler == null) {
            Logger.error(logTag, "startCamera: Background handler is undefined.");
            resetOnError();
        } else {
            try {
                String foundCameraId = CameraUtils.findCameraId(cameraManager, cameraPosition);
                if (foundCameraId == null) {
                    Logger.error(logTag, "startCamera: Could not find Camera for position " + cameraPosition.name());
                    resetOnError();
                    return false;
                } else {
                    // Set before openCamera, because onOpened closes the device again if it finds
                    // STOPPED.
                    state = CameraState.STARTED;
                    cameraManager.openCamera(foundCameraId, cameraStateCallback, backgroundHandler);
                    // Read only after openCamera returns, so it reflects the camera just requested
                    // for this start.
                    characteristics = cameraManager.getCameraCharacteristics(foundCameraId);

                    if(cameraInterface != null) {
                        float[] fieldOfView = calculateFieldOfView();
                        cameraInterface.updateCameraFieldOfView(fieldOfView[0]);

                        Logger.info(logTag, "updateCameraFieldOfView " + fieldOfView[0]);
                    } else {
                        Logger.error(logTag, "Could not set fov because no AndroidCameraInterface was found.");
                    }

                    Integer cameraFacingNullable = characteristics.get(CameraCharacteristics.LENS_FACING);
                    // A front-facing lens is treated as mirrored; a missing facing value counts as
                    // not mirrored.
                    boolean isCameraMirrored = cameraFacingNullable != null && cameraFacingNullable == CameraCharacteristics.LENS_FACING_FRONT;
                    if (cameraInterface != null) {
                        cameraInterface.setCameraMirrored(isCameraMirrored);
                    }

                    Integer sensorOrientationNullable = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

                    // Flags the unusual sensor mountings: a back camera at 270 degrees or a front
                    // camera at 90 degrees; other orientations or a missing value give false for
                    // both.
                    boolean isBackLeft = !isCameraMirrored && sensorOrientationNullable != null && sensorOrientationNullable == 270;
                    boolean isFrontRight = isCameraMirrored && sensorOrientationNullable != null && sensorOrientationNullable == 90;

                    if (cameraInterface != null) {
                        cameraInterface.setSensorPositioning(isBackLeft, isFrontRight);
                    }
                    return true;
                }
            } catch (CameraAccessException ex) {
                Logger.error(logTag, "startCamera: Could not access the camera.", ex);
                resetOnError();
            }
        }
        return false;
    }

    /**
     * Every step is guarded by a null check, so a repeated call is harmless, but each call still
     * notifies onCameraReleased.
     */
    @Override
    public void stopCamera() {
        // Set first, so that an onOpened still pending on the camera thread closes its device
        // instead of building a session.
        state = CameraState.STOPPED;

        if (cameraInterface != null) {
            cameraInterface.stopCamera();
        }
        if (captureSession != null) {
            try {
                // Repeating stops before the session and device close; failures here are logged
                // and teardown continues.
                captureSession.stopRepeating();
            } catch (IllegalStateException | CameraAccessException warn) {
                Logger.error(logTag, "stopCamera:", warn);
            }
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (imageReader != null) {
            try {
                imageReader.close();
            } catch (IllegalStateException warn) {
                Logger.error(logTag, "stopCamera:", warn);
            }
            imageReader = null;
        }

        listener.onCameraReleased();
        // Last step; when called from a camera-thread callback, the thread does not wait for
        // itself, as noted in stopBackgroundThread.
        stopBackgroundThread();
    }

    /**
     * Compares against the unclamped argument, then stores and applies the clamped value only when
     * the camera supports manual sensor control and a session exists.
     */
    @Override
    public void setManualFocusDistance(float manualFocusDistance) {
        if(this.manualFocusDistance != manualFocusDistance) {
            float newManualFocusDistance = ((manualFocusDistance >= 0f && manualFocusDistance <= 1f) ? manualFocusDistance : ((manualFocusDistance < 0f) ? 0f : 1f));
            if(characteristics != null) {
                if (CameraUtils.isCapabilityAvailable(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR, characteristics)) {
                    if(requestBuilder != null) {
                        this.manualFocusDistance = newManualFocusDistance;

                        Float minFocusDistance = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
                        float focusDistance = (1.0f - this.manualFocusDistance) * ((minFocusDistance != null) ? minFocusDistance : 0);
                        requestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, focusDistance);
                        updateRepeatingRequest();
                    }
                } else {
                    Logger.warn(logTag, "setManualFocusDistance: This camera does not support manual focus setting.");
                }
            } else {
                Logger.error(logTag, "setManualFocusDistance: The camera is not initialized yet.");
            }
        }
    }

    /**
     * Ignored until createNativeInterface has run; neither the field nor the native side changes
     * before then.
     */
    @Override
    public void setTargetTextureId(int textureId) {
        if (cameraInterface != null) {
            this.textureId = textureId;
            cameraInterface.setTargetTextureId(textureId);
        }
    }

    /**
     * Forwards to the native interface if one was created; the camera itself is not stopped here.
     */
    @Override
    public void destroyNative() {
        if (cameraInterface != null) {
            cameraInterface.destroyNative();
        }
    }

    /**
     * Reads the flash mode from the request builder rather than from flashEnabled, so it reports
     * false until a session exists.
     */
    @Override
    public boolean isFlashOn() {
        if (requestBuilder != null) {
            Integer flashMode = requestBuilder.get(CaptureRequest.FLASH_MODE);
            return flashMode != null && flashMode == CameraMetadata.FLASH_MODE_TORCH;
        } else {
            return false;
        }
    }

    @Override
    public float getZoom() {
        return zoom;
    }

    /**
     * Falls back to 1.0, meaning no digital zoom, before any camera has been started or when the
     * value is not reported.
     */
    @Override
    public float getMaxZoom() {
        if(characteristics != null) {
            Float maxZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
            if (maxZoom != null) {
                return maxZoom;
            }
        }

        return 1.0f;
    }

    /**
     * Adds one entry per camera id, so two back cameras give BACK twice; other facings are
     * skipped, and an access failure returns what was gathered so far.
     */
    @Override
    public String[] getAvailableCameraPositions() {
        List<String> availableCameraPositions = new ArrayList<>(2);

        try {
            if (cameraManager != null) {
                String[] cameraIds = cameraManager.getCameraIdList();

                for (String cameraId : cameraIds) {
                    CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
                    Integer cameraFacingNullable = characteristics.get(CameraCharacteristics.LENS_FACING);

                    if (cameraFacingNullable != null) {
                        if (cameraFacingNullable == CameraCharacteristics.LENS_FACING_BACK) {
                            availableCameraPositions.add(CameraSettings.CameraPosition.BACK.name());
                        } else if (cameraFacingNullable == CameraCharacteristics.LENS_FACING_FRONT) {
                            availableCameraPositions.add(CameraSettings.CameraPosition.FRONT.name());
                        }
                    }
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }

        return availableCameraPositions.toArray(new String[availableCameraPositions.size()]);
    }

    @NonNull
    @Override
    public CameraSettings.CameraPosition getCameraPosition() {
        return this.cameraPosition;
    }

    /**
     * Reflects the last started camera; it returns false before any start.
     */
    @Override
    public boolean isManualFocusAvailable() {
        if(characteristics != null) {
            return CameraUtils.isCapabilityAvailable(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR, characteristics);
        } else {
            Logger.error(logTag, "isManualFocusAvailable: The camera is not initialized yet.");
            return false;
        }
    }

    @Override
    public float getManualFocusDistance() {
        return this.manualFocusDistance;
    }

    @NonNull
    @Override
    public CameraSettings.CameraFocusMode getFocusMode() {
        return this.focusMode;
    }

    /**
     * Maps the supported autofocus modes onto the three settings; other modes are skipped, and the
     * result is empty before any camera has been started.
     */
    @Override
    public String[] getAvailableFocusModes() {
        List<String> availableFocusModes = new ArrayList<>(2);

        if(characteristics != null) {
            int[] afAvailableModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
            if (afAvailableModes != null) {
                for (int mode : afAvailableModes) {
                    if (mode == CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO) {
                        availableFocusModes.add(CameraSettings.CameraFocusMode.CONTINUOUS.name());
                    } else if (mode == CameraMetadata.CONTROL_AF_MODE_AUTO) {
                        availableFocusModes.add(CameraSettings.CameraFocusMode.ONCE.name());
                    } else if (mode == CameraMetadata.CONTROL_AF_MODE_OFF) {
                        availableFocusModes.add(CameraSettings.CameraFocusMode.OFF.name());
                    }
                }
            }
        }

        return availableFocusModes.toArray(new String[availableFocusModes.size()]);
    }
}
