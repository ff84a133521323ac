/*
 * Presents two SharedPreferences stores as one. Keys in GLOBAL_KEYS, keys starting with
 * "pref_custom_" and the icon keys go to the default store; every other key goes to the store of
 * the current camera. One process-wide instance is shared through getSharedPreferences, and
 * resetModuleSettings re-points the per-camera half when the camera changes. saveSettings and
 * loadSettings copy both halves to and from a properties file in the app's files directory.
 */
package com.solronia.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * The camera settings as one SharedPreferences over two stores: global keys live in the default
 * preferences, every other key in the current camera's local store "<package>_preferences_<id>".
 */
public class ModuleSettings implements SharedPreferences {
    /** Keys kept in the global store; all others are per camera. */
    private static final Set<String> GLOBAL_KEYS = new HashSet<String>(Arrays.asList(
            "pref_camera_id_key", "pref_version_key", "pref_pasm_key", "pref_theme",
            "pref_show_advanced_key", "pref_camera_storage_key", "pref_append_dcim_key",
            "pref_mediastore_key", "pref_saf_key", "pref_camera_silent_key",
            "pref_flash_charging_sound_key", "pref_camera_volbtns_key", "pref_camera_clamp_key",
            "pref_camera_ghost_key", "pref_camera_full_brightness_key",
            "pref_disable_long_press_key", "pref_camera_newui_key", "pref_focus_animation_key",
            "pref_camera_horizon_key", "pref_camera_horizon_adjust_key", "pref_camera_grid_key",
            "pref_camera_stable_key", "pref_camera_stable_sensitivity", "pref_focus_assist_key",
            "pref_onscreen_metering_area_key", "pref_onscreen_focus_area_key",
            "pref_camera_old_icon_key", "pref_disable_gallery_key", "pref_gles20_key",
            "pref_camera2_key", "pref_camera_customicon_key", "pref_camera_customicon1_key",
            "pref_rotation_policy_key", "pref_capture_animation_key", "pref_iconanimation_key",
            "pref_locale_override_key", "pref_altname_key", "pref_pasm_vibrate_key",
            "pref_timestamp"));

    /**
     * Replaced when getSharedPreferences is called with a different application context.
     */
    private static ModuleSettings sInstance;

    private final Context context;
    public SharedPreferences globalPreferences;
    public SharedPreferences localPreferences;

    public ModuleSettings(Context context) {
        this.context = context;
        globalPreferences = getDefaultPreferences(context);
        // The camera id is read from the global store and picks the per-camera store.
        resetModuleSettings(context, CameraSettings.getCameraId(globalPreferences));
    }

    /** The settings every preference of the application reads and writes through. */
    public static synchronized ModuleSettings getSharedPreferences(Context context) {
        Context app = context.getApplicationContext();
        if (sInstance == null || sInstance.context != app) {
            sInstance = new ModuleSettings(app);
        }
        return sInstance;
    }

    public static SharedPreferences getDefaultPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean isPrimaryKey(String key) {
        // The key must not be null, since startsWith is called on it.
        return GLOBAL_KEYS.contains(key) || key.startsWith("pref_custom_")
                || Arrays.asList(CameraSettings.iconKeys).contains(key);
    }

    /** Points the local store at the one of camera (or module) id. */
    public void resetModuleSettings(Context context, int id) {
        // Example: camera 1 of package p uses the store "p_preferences_1".
        localPreferences = context.getSharedPreferences(
                context.getPackageName() + "_preferences_" + id, Context.MODE_PRIVATE);
    }

    private SharedPreferences storeOf(String key) {
        return isPrimaryKey(key) ? globalPreferences : localPreferences;
    }

    /** Whether the value of key (def when unset) is "on". */
    public boolean isValueOn(String key, String def) {
        return "on".equals(getString(key, def));
    }

    /** A local key not set for this camera falls back to the global store. */
    @Override
    public String getString(String key, String def) {
        // A per-camera key is read from this camera's store when that store holds it; otherwise
        // the global store's value or def is returned.
        if (!isPrimaryKey(key) && localPreferences.contains(key)) {
            return localPreferences.getString(key, def);
        }
        return globalPreferences.getString(key, def);
    }

    @Override
    public Set<String> getStringSet(String key, Set<String> def) {
        // The typed getters use one store only, with no fallback to the other.
        return storeOf(key).getStringSet(key, def);
    }

    @Override
    public int getInt(String key, int def) {
        return storeOf(key).getInt(key, def);
    }

    @Override
    public long getLong(String key, long def) {
        return storeOf(key).getLong(key, def);
    }

    @Override
    public float getFloat(String key, float def) {
        return storeOf(key).getFloat(key, def);
    }

    @Override
    public boolean getBoolean(String key, boolean def) {
        return storeOf(key).getBoolean(key, def);
    }

    @Override
    public boolean contains(String key) {
        // True when either store holds the key, whichever store owns it.
        return localPreferences.contains(key) || globalPreferences.contains(key);
    }

    @Override
    public Map<String, ?> getAll() {
        Map<String, Object> all = new HashMap<String, Object>(globalPreferences.getAll());
        // On a key present in both stores, the local value wins.
        all.putAll(localPreferences.getAll());
        return all;
    }

    @Override
    public Editor edit() {
        return new SplitEditor(this);
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        // The listener is registered on both halves, so changes in either reach it.
        globalPreferences.registerOnSharedPreferenceChangeListener(listener);
        localPreferences.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        globalPreferences.unregisterOnSharedPreferenceChangeListener(listener);
        localPreferences.unregisterOnSharedPreferenceChangeListener(listener);
    }

    private static File settingsFile(Context context) {
        return new File(context.getFilesDir(), "settings.properties");
    }

    /** Writes the global store and the current camera's store to the app's files dir. */
    public static void saveSettings(Context context) {
        ModuleSettings settings = getSharedPreferences(context);
        Properties props = new Properties();
        putAll(props, "g.", settings.globalPreferences);
        putAll(props, "l.", settings.localPreferences);
        try (FileOutputStream out = new FileOutputStream(settingsFile(context))) {
            props.store(out, null);
        } catch (IOException ex) {
            android.util.Log.e("ModuleSettings", "save failed", ex);
        }
    }

    private static void putAll(Properties props, String prefix, SharedPreferences store) {
        for (Map.Entry<String, ?> e : store.getAll().entrySet()) {
            Object v = e.getValue();
            // Each value carries its type in its first character: global "pref_theme" = "dark"
            // becomes g.pref_theme=sdark. Longs, floats and string sets are not written.
            if (v instanceof String) props.setProperty(prefix + e.getKey(), "s" + v);
            else if (v instanceof Integer) props.setProperty(prefix + e.getKey(), "i" + v);
            else if (v instanceof Boolean) props.setProperty(prefix + e.getKey(), "b" + v);
        }
    }

    /** Reads back what saveSettings wrote; a missing file changes nothing. */
    public static void loadSettings(Context context) {
        ModuleSettings settings = getSharedPreferences(context);
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(settingsFile(context))) {
            // A missing or unreadable file is logged and nothing changes.
            props.load(in);
        } catch (IOException ex) {
            android.util.Log.e("ModuleSettings", "load failed", ex);
            return;
        }
        Editor global = settings.globalPreferences.edit();
        Editor local = settings.localPreferences.edit();
        for (String name : props.stringPropertyNames()) {
            // The g. prefix picks the global store and anything else picks the local one; two
            // characters are cut off every name.
            Editor editor = name.startsWith("g.") ? global : local;
            String key = name.substring(2);
            String v = props.getProperty(name);
            // 'i' and 'b' are parsed to their type; any other leading character reads as a string.
            switch (v.charAt(0)) {
                case 'i': editor.putInt(key, Integer.parseInt(v.substring(1))); break;
                case 'b': editor.putBoolean(key, Boolean.parseBoolean(v.substring(1))); break;
                default: editor.putString(key, v.substring(1)); break;
            }
        }
        // Both edits are applied only after every name has been read.
        global.apply();
        local.apply();
    }
}
