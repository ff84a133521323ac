/*
 * Tests ParametersWrapper's device rules against the parameters of a Robolectric camera opened in
 * setUp and assigned straight to mParameters. Tests change Build.MANUFACTURER and PRODUCT by
 * reflection, so setUp saves them and tearDown restores them and releases the camera. Otherwise
 * the changed values would leak into later tests in the same process.
 */
package com.solronia.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;
import android.os.Build;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/**
 * ParametersWrapper's device rules: raw support, the raw picture format and the LG G2 focus list.
 */
@RunWith(RobolectricTestRunner.class)
public class ParametersWrapperTest {
    private Camera camera;
    private ParametersWrapper params;
    private String manufacturer;
    private String product;

    @Before
    public void setUp() {
        manufacturer = Build.MANUFACTURER;
        product = Build.PRODUCT;
        // Camera info for id 0 has to be registered before Camera.open(0).
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        camera = Camera.open(0);
        params = new ParametersWrapper(new Camera1Proxy(), (byte) 0);
        params.mParameters = camera.getParameters();
    }

    @After
    public void tearDown() {
        camera.release();
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
        ReflectionHelpers.setStaticField(Build.class, "PRODUCT", product);
    }

    @Test
    public void rawNeedsAKnownRawSizeAndIsOffOnSamsung() {
        assertFalse(params.isRawSupported());
        // Raw support follows the raw-size value: "4208x3120" is accepted and "4208x3121" is not.
        params.set("raw-size", "4208x3120");
        assertTrue(params.isRawSupported());
        params.set("raw-size", "4208x3121");
        assertFalse(params.isRawSupported());
        params.set("raw-size", "4208x3120");
        // The same accepted size reports no raw support once this manufacturer string is set.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "samsung");
        assertFalse(params.isRawSupported());
    }

    @Test
    public void rawCapturePrefersBggrAndTurnsBackToJpeg() {
        params.set("picture-format", "jpeg");
        // Both bayer formats are offered next to jpeg.
        params.set("picture-format-values", "jpeg,bayer-mipi-10rggb,bayer-mipi-10bggr");
        params.setRawCapture(true);
        assertEquals("jpeg", params.get("picture-format"));  // no raw size: nothing changes
        params.set("raw-size", "2592x1944");
        params.setRawCapture(true);
        // With a raw size set and both formats listed, bggr wins.
        assertEquals("bayer-mipi-10bggr", params.get("picture-format"));
        params.set("picture-format-values", "jpeg,bayer-mipi-10rggb");
        params.setRawCapture(true);
        // Without bggr in the list, rggb is chosen.
        assertEquals("bayer-mipi-10rggb", params.get("picture-format"));
        params.setRawCapture(false);
        // Turning raw capture off restores jpeg.
        assertEquals("jpeg", params.get("picture-format"));
    }

    @Test
    public void lgG2FocusListGetsNormal() {
        params.set("focus-mode-values", "auto,infinity");
        // With the default device strings, the list comes back unchanged.
        assertEquals(Arrays.asList("auto", "infinity"), params.getSupportedFocusModes());
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "LGE");
        ReflectionHelpers.setStaticField(Build.class, "PRODUCT", "g2_open");
        // This manufacturer and product pair gets "normal" appended to the end.
        assertEquals(Arrays.asList("auto", "infinity", "normal"), params.getSupportedFocusModes());
        // The G2 family always reports raw support.
        assertTrue(params.isRawSupported());
    }

    @Test
    public void missingSizeListsStayNull() {
        params.mParameters.remove("video-size-values");
        // A missing key yields null, not an empty list.
        assertNull(params.getSupportedVideoSizes());
        params.set("picture-size-values", "640x480,320x240");
        // Sizes come back in listed order, and the list comparison relies on CameraSize being
        // equal by width and height.
        assertEquals(Arrays.asList(new CameraSize(640, 480), new CameraSize(320, 240)),
                params.getSupportedPictureSizes());
    }
}
