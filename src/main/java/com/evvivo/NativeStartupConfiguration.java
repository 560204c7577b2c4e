/*
 * Holds the values the app fills in before passing it to EvvivoSDK.onCreate. It adds a license
 * key, origin, texture id, a Camera2 flag and a list of rendering APIs to what
 * StartupConfiguration holds.
 */
package com.evvivo;

import com.evvivo.common.annotations.internal.ExportedApi;
import com.evvivo.common.rendering.RenderSettings;
import com.evvivo.common.startup.StartupConfiguration;

import java.util.ArrayList;
import java.util.List;

@ExportedApi
public class NativeStartupConfiguration extends StartupConfiguration {
    private String licenseKey;
    private String origin;
    private int textureId;
    private boolean camera2Enabled;
    /**
     * Final and initialized here, so never null. The getter returns this list itself, so apps add
     * APIs by changing it.
     */
    private final List<RenderSettings.RenderingAPI> renderingAPI = new ArrayList<>();

    public String getLicenseKey() {
        return licenseKey;
    }

    public void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public int getTextureId() {
        return textureId;
    }

    public void setTextureId(int textureId) {
        this.textureId = textureId;
    }

    public void setCamera2Enabled(boolean camera2Enabled) {
        this.camera2Enabled = camera2Enabled;
    }

    /**
     * Empty unless the app adds APIs; an empty list means OpenGL ES 2.
     */
    public List<RenderSettings.RenderingAPI> getRenderingAPI() {
        return renderingAPI;
    }
}
