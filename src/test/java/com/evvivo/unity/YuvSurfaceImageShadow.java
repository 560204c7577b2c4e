/*
 * Replaces native plane creation for the platform's surface images under Robolectric, so that
 * camera images carry readable YUV 4:2:0 data with known values. The hidden SurfacePlane class is
 * built by reflection, and UnityPluginTest checks these values at the plane boundaries.
 */
package com.evvivo.unity;

import android.media.Image;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;

/**
 * Gives the camera's images the three planes of a YUV 4:2:0 frame: Y bytes all 7, U all 3, V
 * all 5, with U and V planar (pixel stride 1). Registered in robolectric.properties.
 */
@Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
public class YuvSurfaceImageShadow extends ShadowImageReader.ShadowSurfaceImage {
    /**
     * The three values differ, so any byte read back shows which plane it came from.
     */
    static final byte Y = 7;
    static final byte U = 3;
    static final byte V = 5;

    @RealObject
    private Image image;

    @Implementation
    protected Object nativeCreatePlanes(int numPlanes, int hardwareBufferFormat, long usage) throws Exception {
        int width = image.getWidth();
        int height = image.getHeight();
        Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
        Constructor<?> constructor = planeClass.getDeclaredConstructor(image.getClass(), int.class, int.class, ByteBuffer.class);
        constructor.setAccessible(true);
        Object planes = Array.newInstance(planeClass, 3);
        // Rows are width bytes for Y and width/2 for U and V, each chroma plane a quarter of Y.
        // For 640x480 that is 307200 bytes of Y and 76800 each of U and V.
        Array.set(planes, 0, constructor.newInstance(image, width, 1, filled(width * height, Y)));
        Array.set(planes, 1, constructor.newInstance(image, width / 2, 1, filled(width * height / 4, U)));
        Array.set(planes, 2, constructor.newInstance(image, width / 2, 1, filled(width * height / 4, V)));
        return planes;
    }

    private static ByteBuffer filled(int size, byte value) {
        // Absolute puts leave the buffer's position at 0, so readers see the whole plane.
        ByteBuffer buffer = ByteBuffer.allocateDirect(size);
        for (int i = 0; i < size; i++) {
            buffer.put(i, value);
        }
        return buffer;
    }
}
