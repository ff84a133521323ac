/*
 * Tests how ModuleSettings splits values between a global preference store and per-camera local
 * stores. The local stores are named package name + "_preferences_" + camera id. Each test builds
 * a plain activity and writes either through the settings object or straight into a store. It then
 * checks where a key lives after switching camera, resetting, or saving and loading.
 */
package com.solronia.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModuleSettingsTest {
    private Activity activity;
    private ModuleSettings settings;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // One settings object for the whole test. resetModuleSettings switches its local store to
        // the given camera id.
        settings = ModuleSettings.getSharedPreferences(activity);
    }

    private SharedPreferences store(int id) {
        // Opens a camera's local store directly, bypassing ModuleSettings, to see where values
        // landed.
        return activity.getSharedPreferences(activity.getPackageName() + "_preferences_" + id,
                Context.MODE_PRIVATE);
    }

    @Test
    public void backCameraValueStaysOffFrontWhileGlobalKeyIsShared() {
        ListPreference timer = SettingsTestSupport.build(activity, SettingsTestSupport.camera1())
                .findPreference("pref_camera_timer_key");
        // The timer is stored per camera, here for camera 0; the grid key below goes to the shared
        // global store.
        timer.setValue("10");
        settings.edit().putString("pref_camera_grid_key", "on").apply();
        // Switching to camera 1 shows the timer default "0", since store 1 has no timer, while the
        // grid value is still seen.
        settings.resetModuleSettings(activity, 1);
        assertEquals("0", timer.getValue());
        assertTrue(settings.isValueOn("pref_camera_grid_key", "off"));
        // Switching back reloads "10" from store 0. The grid key was never written to that store.
        settings.resetModuleSettings(activity, 0);
        assertEquals("10", timer.getValue());
        assertEquals("10", store(0).getString("pref_camera_timer_key", null));
        assertFalse(store(0).contains("pref_camera_grid_key"));
    }

    @Test
    public void localKeyUnsetForCameraReadsGlobalDefault() {
        // The picture size default computed from camera1 lands in the global store. With no local
        // value, the read falls back to it.
        CameraSettings.savePictureSizeDefault(activity, SettingsTestSupport.camera1());
        assertEquals("4000x3000", settings.getString("pref_camera_picturesize_key", null));
        settings.edit().putString("pref_camera_picturesize_key", "320x240").commit();
        assertEquals("320x240", settings.getString("pref_camera_picturesize_key", null));
    }

    @Test
    public void splitEditorRemovesFromBothStoresAndRejectsSets() {
        // The grid value lives only in local store 0 and the timer only in the global store, yet
        // one remove through the split editor clears both.
        store(0).edit().putString("pref_camera_grid_key", "on").commit();
        ModuleSettings.getDefaultPreferences(activity).edit().putString("pref_camera_timer_key", "5").commit();
        settings.edit().remove("pref_camera_grid_key").remove("pref_camera_timer_key").commit();
        assertFalse(settings.contains("pref_camera_grid_key"));
        assertFalse(settings.contains("pref_camera_timer_key"));
        // Settings with no local store: removing and clearing reach the global one.
        ModuleSettings globalOnly = new ModuleSettings(activity);
        // With no local store, every edit goes to the global store.
        globalOnly.localPreferences = null;
        globalOnly.edit().putString("pref_camera_id_key", "1").commit();
        // clear() empties the global store, so the camera id just written is gone, and commit
        // reports success.
        assertTrue(globalOnly.edit().remove("pref_camera_timer_key").clear().commit());
        assertFalse(globalOnly.globalPreferences.contains("pref_camera_id_key"));
        try {
            // putStringSet throws at once, before any commit.
            settings.edit().putStringSet("pref_camera_grid_key", null);
            throw new AssertionError("string sets must be rejected");
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void restoreCurrentCameraClearsOnlyItsOwnStore() {
        settings.edit().putString("pref_camera_grid_key", "on").putString("pref_camera_timer_key", "5").commit();
        store(1).edit().putString("pref_camera_timer_key", "2").commit();
        // Resetting with false for camera 0 clears only store 0. The global grid value and camera
        // 1's timer survive.
        CameraSettings.resetSettings(activity, settings, null, false, 0);
        assertEquals("on", ModuleSettings.getDefaultPreferences(activity).getString("pref_camera_grid_key", null));
        assertFalse(store(0).contains("pref_camera_timer_key"));
        assertEquals("2", store(1).getString("pref_camera_timer_key", null));
    }

    @Test
    public void restoreAllClearsGlobalAndEveryCameraButKeepsCameraId() {
        settings.edit().putString("pref_camera_id_key", "1").putString("pref_camera_grid_key", "on").commit();
        store(0).edit().putString("pref_camera_timer_key", "5").commit();
        store(1).edit().putString("pref_camera_timer_key", "2").commit();
        // With true, the global store and every camera store are cleared, camera id 1 is kept, and
        // the picture size default is rewritten from camera1.
        CameraSettings.resetSettings(activity, settings, SettingsTestSupport.camera1(), true, 0);
        assertFalse(settings.globalPreferences.contains("pref_camera_grid_key"));
        assertFalse(store(0).contains("pref_camera_timer_key"));
        assertFalse(store(1).contains("pref_camera_timer_key"));
        assertEquals(1, CameraSettings.getCameraId(ModuleSettings.getDefaultPreferences(activity)));
        assertEquals("4000x3000", settings.globalPreferences.getString("pref_camera_picturesize_key", null));
    }

    @Test
    public void savedSettingsLoadBack() {
        settings.edit().putString("pref_camera_grid_key", "on").putString("pref_camera_timer_key", "5").commit();
        // Save, clear, then load must bring back both the global grid value and camera 0's local
        // timer.
        ModuleSettings.saveSettings(activity);
        settings.edit().clear().commit();
        ModuleSettings.loadSettings(activity);
        assertEquals("on", settings.getString("pref_camera_grid_key", null));
        assertEquals("5", store(0).getString("pref_camera_timer_key", null));
    }
}
