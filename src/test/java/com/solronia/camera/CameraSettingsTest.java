package com.solronia.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CameraSettingsTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static String[] strings(CharSequence[] cs) {
        String[] s = new String[cs.length];
        for (int i = 0; i < cs.length; i++) s[i] = cs[i].toString();
        return s;
    }

    @Test
    public void buildsGroupFromCamera1Parameters() {
        PreferenceGroup group = SettingsTestSupport.build(activity, SettingsTestSupport.camera1(
                "denoise-values", "denoise-off,denoise-on", "denoise", "denoise-on"));
        // Device lists filter the XML lists; one choice removes the setting.
        assertArrayEquals(new String[] { "off", "auto", "on" },
                strings(group.findPreference("pref_camera_flashmode_key").entryValues));
        assertNull(group.findPreference("pref_camera_scenemode_key"));
        // A feature key is seeded from the device value.
        assertEquals("denoise-on", group.findPreference("pref_camera_denoise_key").getValue());
        assertNull(group.findPreference("pref_camera_dis_key"));
        assertArrayEquals(new String[] { "0", "1" },
                strings(group.findPreference("pref_camera_id_key").entryValues));
        // The custom slot choices are only what this camera enabled.
        assertTrue(Arrays.asList(strings(group.findPreference("pref_camera_customicon_key").entryValues))
                .contains("pref_camera_focusmode_key"));
    }

    @Test
    public void buildsGroupFromCamera2Parameters() {
        shadowOf(activity.getSystemService(android.hardware.camera2.CameraManager.class))
                .addCamera("0", Camera2ProxyTest.characteristics());
        ModuleSettings.getSharedPreferences(activity).edit().putString("pref_camera2_key", "on").apply();
        CameraActivity.sInstance = Robolectric.buildActivity(CameraActivity.class).get();
        Camera2ManagerImpl manager = new Camera2ManagerImpl();
        try {
            PreferenceGroup group = SettingsTestSupport.build(activity, manager.openCamera(0).getParameters());
            // No "Fast" entry under Camera2: the JPEG and YUV sizes as they are.
            assertArrayEquals(new String[] { "4000x3000", "1920x1080", "4x2" },
                    strings(group.findPreference("pref_camera_picturesize_key").entryValues));
            assertEquals("auto", group.findPreference("pref_camera_iso_key").entryValues[0].toString());
            assertEquals(9, group.findPreference("pref_camera_exposure_key").entryValues.length);
            assertArrayEquals(new String[] { "off", "auto", "on", "torch" },
                    strings(group.findPreference("pref_camera_flashmode_key").entryValues));
            assertNull(group.findPreference("pref_camera_scenemode_key"));
        } finally {
            manager.cameraThread.quit();
        }
    }

    @Test
    public void staleStoredValueFallsBackToFirstEntry() {
        ModuleSettings.getSharedPreferences(activity).edit()
                .putString("pref_camera_flashmode_key", "red-eye").apply();
        PreferenceGroup group = SettingsTestSupport.build(activity, SettingsTestSupport.camera1());
        assertEquals("off", group.findPreference("pref_camera_flashmode_key").getValue());
    }

    @Test
    public void pictureSizesGetFastFirstAndMegapixelLabels() {
        ListPreference size = SettingsTestSupport.build(activity, SettingsTestSupport.camera1())
                .findPreference("pref_camera_picturesize_key");
        assertArrayEquals(new String[] { "Fast", "4000x3000", "1920x1080", "3000x3000", "320x240" },
                strings(size.entryValues));
        assertEquals("12M 4:3 (4000x3000)", size.entries[1].toString());
        assertEquals("2M 16:9 (1920x1080)", size.entries[2].toString());
        assertEquals("9M (3000x3000)", size.entries[3].toString());
        assertEquals("320x240", size.entries[4].toString());
        assertEquals(activity.getString(com.solronia.snap.R.string.pref_camera_fastpic_title),
                size.entries[0].toString());
    }

    @Test
    public void exposureListSkipsStepsBetweenWholeThirds() {
        ListPreference exposure = SettingsTestSupport.build(activity, SettingsTestSupport.camera1())
                .findPreference("pref_camera_exposure_key");
        // Step 1/6 EV: every second step, highest first.
        assertEquals(13, exposure.entryValues.length);
        assertEquals("12", exposure.entryValues[0].toString());
        assertEquals("-12", exposure.entryValues[12].toString());
        assertEquals(String.format("%1.1f", 2.0f), exposure.entries[0].toString());
        assertEquals(String.format("%1.1f", 0.0f), exposure.entries[6].toString());
    }

    @Test
    public void noExposureRangeRemovesExposure() {
        PreferenceGroup group = SettingsTestSupport.build(activity, SettingsTestSupport.camera1(
                "max-exposure-compensation", "0", "min-exposure-compensation", "0"));
        assertNull(group.findPreference("pref_camera_exposure_key"));
        assertNotNull(group.findPreference("pref_video_quality_key"));
    }

    @Test
    public void fastPictureSizeMeansLargestNonSquare() {
        ParametersWrapper params = SettingsTestSupport.camera1();
        java.util.List<CameraSize> sizes = params.getSupportedPictureSizes();
        assertTrue(CameraSettings.setPictureSizeFromString("Fast", sizes, params));
        assertEquals(4000, params.mParameters.getPictureSize().width);
        assertTrue(CameraSettings.setPictureSizeFromString("1920x1080", sizes, params));
        assertEquals(1080, params.mParameters.getPictureSize().height);
        assertEquals(false, CameraSettings.setPictureSizeFromString("640x480", sizes, params));
    }
}
