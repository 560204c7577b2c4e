/*
 * Static camera and display helpers built on Camera2 characteristics and the default display.
 * getCameraSize turns a requested resolution into a concrete size: it finds a camera with
 * findCameraId and compares that camera's YUV_420_888 output sizes with the nominal size.
 * calculatePreviewSize and getCameraMegaPixels both go through getCameraSize. The field-of-view
 * helpers turn sensor size and focal length into angles, then adjust them for preview cropping and
 * zoom. The orientation helpers read the display's real size and its rotation.
 */
package com.evvivo.common.camera.internal;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.evvivo.common.camera.CameraSettings;
import com.evvivo.common.camera.CameraSize;
import com.evvivo.common.log.internal.Logger;

public final class CameraUtils {
    private static final String TAG = "CameraUtils";

    private CameraUtils() {
    }

    /**
     * AUTO counts as HD.
     */
    private static CameraSize nominalSize(CameraSettings.CameraResolution resolution) {
        // HD_1280x720 takes the default branch along with AUTO. A null resolution throws
        // NullPointerException at the switch.
        switch (resolution) {
            case SD_640x480:
                return new CameraSize(640, 480);
            case FULL_HD_1920x1080:
                return new CameraSize(1920, 1080);
            default:
                return new CameraSize(1280, 720);
        }
    }

    /**
     * The resolution's size when the camera at that position offers it as a YUV_420_888 output.
     * Otherwise, when asked, the offered size with the closest pixel count (the larger on a tie);
     * else, or without such a camera, the resolution's nominal size.
     */
    public static CameraSize getCameraSize(Context context, CameraSettings.CameraResolution resolution, CameraSettings.CameraPosition cameraPosition, boolean resolveNextBestSize) {
        // Computed first so that every early return below can fall back to it.
        CameraSize wanted = nominalSize(resolution);
        Size[] sizes = null;
        try {
            CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            // Without a camera service there is no id lookup, so sizes stays null.
            String cameraId = cameraManager == null ? null : findCameraId(cameraManager, cameraPosition);
            if (cameraId != null) {
                StreamConfigurationMap map = cameraManager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                // A missing stream map, or a format the camera does not offer, leaves sizes null,
                // which means the nominal size is returned.
                sizes = map == null ? null : map.getOutputSizes(ImageFormat.YUV_420_888);
            }
        } catch (CameraAccessException ex) {
            Logger.error(TAG, "getCameraSize: Could not access the camera.", ex);
        }
        if (sizes == null || sizes.length == 0) {
            return wanted;
        }

        // Pixel counts are computed as long so the products cannot overflow int. For 1280x720 this
        // gives 921600.
        long wantedPixels = (long) wanted.getWidth() * wanted.getHeight();
        Size best = null;
        for (Size size : sizes) {
            // An exact width and height match returns at once, since no other size can be closer.
            if (size.getWidth() == wanted.getWidth() && size.getHeight() == wanted.getHeight()) {
                return wanted;
            }
            long distance = Math.abs((long) size.getWidth() * size.getHeight() - wantedPixels);
            long bestDistance = best == null ? Long.MAX_VALUE : Math.abs((long) best.getWidth() * best.getHeight() - wantedPixels);
            // The first size always wins against Long.MAX_VALUE, so best is never null in the tie
            // check. Example for 1280x720 (921600 pixels) with 1024x768 and 1376x768 offered: both
            // are 135168 pixels away, so the wider 1376x768 wins.
            if (distance < bestDistance || (distance == bestDistance && size.getWidth() > best.getWidth())) {
                best = size;
            }
        }
        // best is non-null here because sizes holds at least one entry. Without
        // resolveNextBestSize the nominal size comes back even though the camera does not offer
        // it.
        return resolveNextBestSize ? new CameraSize(best.getWidth(), best.getHeight()) : wanted;
    }

    /**
     * The size of the camera's image stream.
     */
    public static CameraSize calculatePreviewSize(Context context, CameraSettings.CameraResolution resolution, CameraSettings.CameraPosition cameraPosition, boolean resolveNextBestSize) {
        return getCameraSize(context, resolution, cameraPosition, resolveNextBestSize);
    }

    public static float getCameraMegaPixels(Context context, CameraSettings.CameraResolution resolution) {
        // Always asks about the back camera and accepts the next best size. Example: 1920x1080
        // gives 2073600 / 1000000 = 2.0736 megapixels.
        CameraSize size = getCameraSize(context, resolution, CameraSettings.CameraPosition.BACK, true);
        return size.getWidth() * size.getHeight() / 1000000f;
    }

    /**
     * The first camera facing the position; DEFAULT takes the first back camera, else the first
     * camera. Null when there is none.
     */
    public static String findCameraId(CameraManager cameraManager, CameraSettings.CameraPosition cameraPosition) throws CameraAccessException {
        // Only FRONT looks for a front lens; BACK and DEFAULT both look for a back lens.
        int wantedFacing = cameraPosition == CameraSettings.CameraPosition.FRONT ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
        String[] cameraIds = cameraManager.getCameraIdList();
        for (String cameraId : cameraIds) {
            Integer facing = cameraManager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.LENS_FACING);
            // Cameras that report no LENS_FACING value never match.
            if (facing != null && facing == wantedFacing) {
                return cameraId;
            }
        }
        // A BACK or FRONT request with no matching camera gets null, with no fallback to another
        // camera.
        if (cameraPosition == CameraSettings.CameraPosition.DEFAULT && cameraIds.length > 0) {
            return cameraIds[0];
        }
        return null;
    }

    public static boolean isCapabilityAvailable(int capability, CameraCharacteristics characteristics) {
        // A camera that reports no capabilities counts as lacking the capability.
        int[] capabilities = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
        if (capabilities != null) {
            for (int available : capabilities) {
                if (available == capability) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return the angle in degrees that a sensor dimension covers at the focal length.
     */
    public static float calculateFieldOfView(float sensorSize, float focalLength) {
        // Both arguments must use the same unit. Example: a 4.8 mm sensor at 4.0 mm focal length
        // gives 2 × atan(0.6) ≈ 61.93 degrees.
        return (float) Math.toDegrees(2.0 * Math.atan(sensorSize / (2.0 * focalLength)));
    }

    /**
     * Crops the full image's field of view to the preview's aspect ratio, then narrows both angles
     * by the zoom: at zoomPercent 100 they cover half the width they did at 0.
     *
     * @return {horizontal, vertical} in degrees.
     */
    public static float[] adjustFieldOfView(float horizontal, float vertical, float zoomPercent, CameraSize previewSize, CameraSize imageSize) {
        double tanHorizontal = Math.tan(Math.toRadians(horizontal) / 2.0);
        double tanVertical = Math.tan(Math.toRadians(vertical) / 2.0);
        double imageAspect = (double) imageSize.getWidth() / imageSize.getHeight();
        double previewAspect = (double) previewSize.getWidth() / previewSize.getHeight();
        // Only the cropped dimension is narrowed. Example: a 4:3 image (1.333) shown in a 16:9
        // preview (1.778) keeps its width, and its vertical tangent is scaled by 1.333 / 1.778 =
        // 0.75.
        if (previewAspect < imageAspect) {
            tanHorizontal *= previewAspect / imageAspect;
        } else {
            tanVertical *= imageAspect / previewAspect;
        }
        // zoomPercent 0 gives a factor of 1 and 100 gives 2. The factor divides the tangent, not
        // the angle. Example: 60 degrees has a tangent of 0.5774; halved to 0.2887, the angle
        // becomes about 32.2 degrees.
        double zoom = 1.0 + zoomPercent / 100.0;
        return new float[]{
                (float) Math.toDegrees(2.0 * Math.atan(tanHorizontal / zoom)),
                (float) Math.toDegrees(2.0 * Math.atan(tanVertical / zoom))};
    }

    private static Display getDisplay(Context context) {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    public static boolean isLandscape(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        // Real metrics cover the whole screen, including system bars. A square screen counts as
        // not landscape because the comparison is strict.
        getDisplay(context).getRealMetrics(metrics);
        return metrics.widthPixels > metrics.heightPixels;
    }

    /**
     * True when the device is landscape at rotation 0, as tablets usually are.
     */
    public static boolean isLandscapeNaturalOrientation(Context context) {
        int rotation = getDisplay(context).getRotation();
        boolean turned = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
        // Example: a phone at ROTATION_90 is landscape and turned, so true != true gives false. A
        // tablet at ROTATION_0 is landscape and not turned, which gives true.
        return isLandscape(context) != turned;
    }
}
