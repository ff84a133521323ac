/*
 * Non-instantiable holder that re-exports four static arrays under shorter names.
 */
package com.solronia.camera;

/**
 * The key lists of the custom-settings popup; they are the arrays CameraSettings holds.
 */
public final class PreferenceKeys {
    /**
     * These are the same array objects, so element changes show through both names.
     */
    public static final String[] iconKeys = CameraSettings.iconKeys;
    public static final String[] menuKeys = CameraSettings.menuKeys;
    public static final String[] customKeys = CameraSettings.customKeys;
    public static final String[] settingKeys = CameraSettings.settingKeys;

    private PreferenceKeys() {
    }
}
