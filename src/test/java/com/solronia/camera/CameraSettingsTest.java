/*
 * Checks how the settings group is built from a camera's parameters. SettingsTestSupport builds a
 * PreferenceGroup either from canned android.hardware.Camera parameters or from parameters read
 * from a Camera2 camera registered with shadow characteristics. The tests then read each
 * ListPreference's entries and entryValues. They cover device lists filtering the XML lists,
 * settings removed when one choice or none is left, values seeded from the device, a stale stored
 * value falling back, picture-size labels with the Fast entry, and the exposure list's thinned
 * steps.
 */
package com.solronia.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.camera2.CameraCharacteristics;
import android.graphics.ImageFormat;
import android.util.Range;
import android.util.Size;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CameraSettingsTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * entries and entryValues hold CharSequence, so they are turned into Strings for
     * assertArrayEquals, which compares with equals.
     */
    private static String[] strings(CharSequence[] cs) {
        String[] s = new String[cs.length];
        for (int i = 0; i < cs.length; i++) s[i] = cs[i].toString();
        return s;
    }

    @Test
    public void buildsGroupFromCamera1Parameters() {
        // The strings passed to camera1 are key and value pairs, as in
        // noExposureRangeRemovesExposure below.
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
        // Starts from the shared base; the keys below are set on it in pairs.
        CameraCharacteristics c = Camera2ProxyTest.characteristics();
        // The keys every device reports, and two JPEG sizes.
        Object[] keys = { CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE, true,
                CameraCharacteristics.CONTROL_AWB_LOCK_AVAILABLE, true,
                CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1, CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1,
                CameraCharacteristics.CONTROL_MAX_REGIONS_AWB, 0, CameraCharacteristics.STATISTICS_INFO_MAX_FACE_COUNT, 5,
                CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[] { new Range<>(15, 30) },
                CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, new int[] { 1, 5 },
                CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES, new int[] { 0 },
                CameraCharacteristics.CONTROL_AVAILABLE_EFFECTS, new int[] { 0, 1 },
                CameraCharacteristics.CONTROL_AE_AVAILABLE_ANTIBANDING_MODES, new int[] { 3, 1 },
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                        .addOutputSize(0x21, new Size(4000, 3000)).addOutputSize(0x21, new Size(1920, 1080))
                        .addOutputSize(ImageFormat.YUV_420_888, new Size(1920, 1080)).build() };
        // keys alternates key and value, so the loop steps by 2; the unchecked cast lets one set
        // call take every key type.
        for (int i = 0; i < keys.length; i += 2) {
            shadowOf(c).set((CameraCharacteristics.Key<Object>) keys[i], keys[i + 1]);
        }
        shadowOf(activity.getSystemService(android.hardware.camera2.CameraManager.class)).addCamera("0", c);
        // apply updates the in-memory preferences at once, so the manager created next already
        // sees Camera2 on.
        ModuleSettings.getSharedPreferences(activity).edit().putString("pref_camera2_key", "on").apply();
        // The activity is only created, without running its lifecycle, to fill the static field.
        CameraActivity.sInstance = Robolectric.buildActivity(CameraActivity.class).get();
        Camera2ManagerImpl manager = new Camera2ManagerImpl();
        try {
            // openCamera(0) opens the camera registered as "0", and its parameters go through the
            // same builder the Camera1 tests use.
            PreferenceGroup group = SettingsTestSupport.build(activity, manager.openCamera(0).getParameters());
            // No "Fast" entry under Camera2: the JPEG sizes as they are.
            assertArrayEquals(new String[] { "4000x3000", "1920x1080" },
                    strings(group.findPreference("pref_camera_picturesize_key").entryValues));
            assertEquals("100", group.findPreference("pref_camera_iso_key").entryValues[1].toString());
            // -4..4 half steps; the shutter list is the sensor's, in 1/s.
            assertEquals(9, group.findPreference("pref_camera_exposure_key").entryValues.length);
            assertEquals(29, group.findPreference("pref_shutter_key").entryValues.length);
            // Under Camera2 the flash list also offers torch.
            assertArrayEquals(new String[] { "off", "auto", "on", "torch" },
                    strings(group.findPreference("pref_camera_flashmode_key").entryValues));
            // The AWB modes 1 and 5 are the platform's auto and daylight; mode 0 is not listed, so
            // there is no off entry.
            assertArrayEquals(new String[] { "auto", "daylight" },
                    strings(group.findPreference("pref_camera_whitebalance_key").entryValues));
            assertNotNull(group.findPreference("pref_lowlight_key"));
            assertNotNull(group.findPreference("pref_raw_key"));
            // The only scene mode listed is 0, which leaves a single choice, so the setting is
            // removed.
            assertNull(group.findPreference("pref_camera_scenemode_key"));
            assertNull(group.findPreference("pref_camera_denoise_key"));
            assertNull(group.findPreference("pref_video_quality_key")); // no 1280x720 stream: 1080P only
        } finally {
            // Runs even when an assertion fails, so the manager's thread never outlives the test.
            manager.cameraThread.quit();
        }
    }

    @Test
    public void staleStoredValueFallsBackToFirstEntry() {
        // red-eye is not among the canned flash values off, auto and on, so the stored value is
        // stale.
        ModuleSettings.getSharedPreferences(activity).edit()
                .putString("pref_camera_flashmode_key", "red-eye").apply();
        PreferenceGroup group = SettingsTestSupport.build(activity, SettingsTestSupport.camera1());
        // The fallback is the first entry, off.
        assertEquals("off", group.findPreference("pref_camera_flashmode_key").getValue());
    }

    @Test
    public void pictureSizesGetFastFirstAndMegapixelLabels() {
        ListPreference size = SettingsTestSupport.build(activity, SettingsTestSupport.camera1())
                .findPreference("pref_camera_picturesize_key");
        // Fast comes first, and the device sizes are not sorted by pixel count: 3000x3000 follows
        // 1920x1080 although it is larger.
        assertArrayEquals(new String[] { "Fast", "4000x3000", "1920x1080", "3000x3000", "320x240" },
                strings(size.entryValues));
        // 4000*3000 is 12.0 million pixels, shown as 12M; 1920*1080 is about 2.07 million, shown
        // as 2M; only 4:3 and 16:9 get a ratio, the square gets none, and 320x240 gets no
        // megapixel label at all.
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
        // 12 steps of 1/6 EV is 2.0 EV, the first label; 13 entries from 12 down to -12 by 2 put 0
        // at index 6.
        assertEquals("12", exposure.entryValues[0].toString());
        assertEquals("-12", exposure.entryValues[12].toString());
        // Labels follow the default locale's decimal format, so they are compared with
        // String.format rather than with a literal.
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
        // Fast sets the 4000x3000 size, passing over the square 3000x3000; the call returns true.
        assertTrue(CameraSettings.setPictureSizeFromString("Fast", sizes, params));
        assertEquals(4000, params.mParameters.getPictureSize().width);
        assertTrue(CameraSettings.setPictureSizeFromString("1920x1080", sizes, params));
        assertEquals(1080, params.mParameters.getPictureSize().height);
        // 640x480 is not among the supported sizes, so the call returns false.
        assertEquals(false, CameraSettings.setPictureSizeFromString("640x480", sizes, params));
    }
}
