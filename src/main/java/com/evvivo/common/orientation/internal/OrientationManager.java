package com.evvivo.common.orientation.internal;

import android.content.Context;
import android.view.OrientationEventListener;
import android.view.WindowManager;

import com.evvivo.common.camera.internal.CameraComponent;
import com.evvivo.common.rendering.internal.NativeRenderer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches the display rotation between start() and stop() and tells the renderer and the cameras
 * when it changes. Cameras come and go on the camera thread, so the observer list is safe to change
 * while it is walked.
 */
public class OrientationManager {
    private final Context context;
    private final OrientationEventListener orientationListener;
    private final List<OrientationObserver> observers = new CopyOnWriteArrayList<>();
    /**
     * -1 until the first check, so start() always tells the observers the current rotation.
     */
    private int rotation = -1;

    public OrientationManager(Context context, int sensorRate) {
        this.context = context;
        orientationListener = new OrientationEventListener(context, sensorRate) {
            @Override
            public void onOrientationChanged(int orientation) {
                checkRotation();
            }
        };
    }

    public void addRenderer(NativeRenderer renderer) {
        observers.add(renderer);
    }

    public void addCamera(CameraComponent camera) {
        observers.add(camera.getCameraController());
    }

    public void removeCamera(CameraComponent camera) {
        observers.remove(camera.getCameraController());
    }

    public void start() {
        orientationListener.enable();
        checkRotation();
    }

    public void stop() {
        orientationListener.disable();
    }

    private void checkRotation() {
        int current = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        if (current != rotation) {
            rotation = current;
            for (OrientationObserver observer : observers) {
                observer.onViewportChanged(current);
            }
        }
    }
}
