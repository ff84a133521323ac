/*
 * Tests how Camera2Parameters turns the limits of a test camera into its string values and lists,
 * and how its settings end up in a CaptureRequest. Each test registers camera "0", opens it
 * through a new Camera2ManagerImpl and works on that proxy's parameters. request() then builds a
 * preview-template request and lets the parameters fill it for one CaptureType. The expected
 * numbers all follow from Camera2ProxyTest.characteristics(): ISO 100..1600, exposure 100 us..1 s,
 * minimum focus 10 and a 4000x3000 active array.
 */
package com.solronia.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.util.Size;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.util.Arrays;
import java.util.Collections;

/** Camera2Parameters' string keys and lists, read from the characteristics and written into requests. */
@RunWith(RobolectricTestRunner.class)
public class Camera2ParametersTest {
    Camera2ManagerImpl manager;
    Camera2Proxy proxy;
    Camera2Parameters params;

    @Before
    public void setUp() {
        // The camera must be on the shadowed service before openCamera(0) looks it up.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.hardware.camera2.CameraManager.class))
                .addCamera("0", Camera2ProxyTest.characteristics());
        // sInstance is static, so each setUp replaces the previous test's activity with a new one.
        CameraActivity.sInstance = Robolectric.buildActivity(CameraActivity.class).get();
        manager = new Camera2ManagerImpl();
        proxy = (Camera2Proxy) manager.openCamera(0);
        params = (Camera2Parameters) proxy.getParameters();
    }

    @After
    public void tearDown() {
        // Stops this test's camera thread so it does not keep running into the next test.
        manager.cameraThread.quit();
    }

    /**
     * Starts from the device's preview template, so the asserted keys hold only what
     * applyCaptureSettings wrote for that type.
     */
    CaptureRequest.Builder request(CaptureType type) throws Exception {
        CaptureRequest.Builder builder = proxy.cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        params.applyCaptureSettings(builder, type);
        return builder;
    }

    @Test
    public void isoAndShutterPercentagesFollowALogScaleOfTheSensorRange() {
        assertEquals("auto,100,150,200,400,800,1200,1600,2400,4800,6400,8000,1600", params.get("iso-values"));
        params.set("iso-pct", "50");
        // At 50% of a log scale from 100 to 1600, the value is the geometric mean: sqrt(100 *
        // 1600) = 400.
        assertEquals("400", params.get("iso"));
        assertTrue(params.get("shutter-values").startsWith("auto,1.2,"));
        params.set("shutter-pct", "50");
        // Shutter values are reciprocal seconds. Half of the log range from 1/10000 s to 1 s is
        // sqrt(0.0001 * 1) = 1/100 s, which reads as "100".
        assertEquals(100f, Float.parseFloat(params.get("shutter")), 0.01f);
    }

    @Test
    public void manualIsoAndShutterTurnAeOffInTheRequest() throws Exception {
        params.set("iso", "800");
        params.set("shutter", "250");
        assertTrue(params.isManualExposure());
        CaptureRequest.Builder preview = request(CaptureType.PREVIEW);
        assertEquals(CaptureRequest.CONTROL_AE_MODE_OFF, (int) preview.get(CaptureRequest.CONTROL_AE_MODE));
        assertEquals(800, (int) preview.get(CaptureRequest.SENSOR_SENSITIVITY));
        // A shutter of 250 means 1/250 s, which is 4,000,000 ns.
        assertEquals(4000000L, (long) preview.get(CaptureRequest.SENSOR_EXPOSURE_TIME));
        // Exposures longer than 1/2 s are kept for stills only.
        params.set("shutter", "1.2");
        // A shutter of 1.2 means 1/1.2 s, about 833 ms. The preview request is capped at
        // 500,000,000 ns, while the still request keeps more than 800 ms.
        assertEquals(500000000L, (long) request(CaptureType.PREVIEW).get(CaptureRequest.SENSOR_EXPOSURE_TIME));
        assertTrue(request(CaptureType.CAPTURE).get(CaptureRequest.SENSOR_EXPOSURE_TIME) > 800000000L);
    }

    @Test
    public void focusPercentIsAShareOfTheMinimumFocusDistance() throws Exception {
        params.setFocusMode("manual");
        params.set("focus-pct", "50");
        // The minimum focus distance is 10 (diopters), so 50% gives 5.0. The lens is then driven
        // directly with autofocus off.
        assertEquals("5.0", params.get("focus"));
        CaptureRequest.Builder builder = request(CaptureType.PREVIEW);
        assertEquals(CaptureRequest.CONTROL_AF_MODE_OFF, (int) builder.get(CaptureRequest.CONTROL_AF_MODE));
        assertEquals(5f, builder.get(CaptureRequest.LENS_FOCUS_DISTANCE), 0f);
        // The list must match in both content and order.
        assertEquals(Arrays.asList("manual", "infinity", "auto", "fixed", "continuous-picture"),
                params.getSupportedFocusModes());
    }

    @Test
    public void zoomIndexPicksARatioThatCropsAroundTheCentre() throws Exception {
        assertEquals(140, params.getMaxZoom());
        // Indexes 0 through 140 give 141 ratios.
        assertEquals(141, params.getZoomRatios().size());
        params.setZoom(20);
        // Index 20 yields a 2000x1500 crop, which is 2x on the 4000x3000 array. It is centred:
        // (4000 - 2000) / 2 = 1000 from the left and (3000 - 1500) / 2 = 750 from the top.
        assertEquals(new Rect(1000, 750, 3000, 2250), request(CaptureType.PREVIEW).get(CaptureRequest.SCALER_CROP_REGION));
    }

    @Test
    public void sizesComeFromTheStreamConfigurationMap() {
        // The first picture size is the 4000x3000 JPEG entry of the stream map.
        assertEquals(new CameraSize(4000, 3000), params.getSupportedPictureSizes().get(0));
        // Preview sizes are the two YUV entries, in the order they were added to the map.
        assertEquals(Arrays.asList(new CameraSize(1920, 1080), new CameraSize(4, 2)), params.getSupportedPreviewSizes());
        params.setPictureSize(1920, 1080);
        // A new picture size flags that the session must be rebuilt.
        assertTrue(params.restartRequired);
        // The video size is parsed as "WIDTHxHEIGHT" into the two fields.
        params.set("video-size", "1920x1080");
        assertEquals(1920, params.videoWidth);
        assertEquals(1080, params.videoHeight);
    }

    @Test
    public void preferredVideoSizeFallsBackFrom1080pTo720p() {
        assertEquals(new CameraSize(1920, 1080), params.getPreferredVideoSize());
        // The map is swapped on the opened camera's characteristics, and the next call already
        // sees the new sizes.
        shadowOf(manager.cameraCharacteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder()
                        .addOutputSize(ImageFormat.YUV_420_888, new Size(4000, 3000))
                        .addOutputSize(ImageFormat.YUV_420_888, new Size(1280, 720)).build());
        // With no 1920x1080 output in the map, 1280x720 is chosen.
        assertEquals(new CameraSize(1280, 720), params.getPreferredVideoSize());
    }

    @Test
    public void focusAreaMapsOntoTheSensorCrop() throws Exception {
        // The area is the top-left quarter of the -1000..1000 camera space.
        params.setFocusAreas(Collections.singletonList(new Camera.Area(new Rect(-1000, -1000, 0, 0), 1)));
        MeteringRectangle[] regions = request(CaptureType.PREVIEW).get(CaptureRequest.CONTROL_AF_REGIONS);
        // On the uncropped 4000x3000 array, that quarter is x 0, y 0, width 2000, height 1500, and
        // it keeps weight 1.
        assertArrayEquals(new MeteringRectangle[] {new MeteringRectangle(0, 0, 2000, 1500, 1)}, regions);
    }

    @Test
    public void flashModeSetsAeModeAndFlash() throws Exception {
        // Built from the camera's flash unit and AE modes, in this fixed order.
        assertEquals(Arrays.asList("off", "auto", "on", "torch"), params.getSupportedFlashModes());
        params.setFlashMode("on");
        CaptureRequest.Builder builder = request(CaptureType.PREVIEW);
        // Flash "on" asks for AE with flash forced and fires a single flash.
        assertEquals(CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH, (int) builder.get(CaptureRequest.CONTROL_AE_MODE));
        assertEquals(CaptureRequest.FLASH_MODE_SINGLE, (int) builder.get(CaptureRequest.FLASH_MODE));
    }

    @Test
    public void resetOfTheSupportedParametersPutsWhiteBalanceBackToAuto() throws Exception {
        params.setWhiteBalance("daylight");
        params.setExposureCompensation(3);
        // Reloading the supported parameters wipes the white balance and exposure compensation set
        // just above.
        proxy.getSupportedParameters();
        CaptureRequest.Builder builder = request(CaptureType.PREVIEW);
        assertEquals(CaptureRequest.CONTROL_AWB_MODE_AUTO, (int) builder.get(CaptureRequest.CONTROL_AWB_MODE));
        assertEquals(0, (int) builder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
        assertFalse(params.isManualExposure());
    }

    @Test
    public void lowLightNeedsAYuvPictureSizeAndRawModeTurnsItOff() {
        // 4000x3000 is listed only as a JPEG size, so low light is refused and stays false.
        params.setPictureSize(4000, 3000);
        params.setLowLight(true);
        assertFalse(params.lowLight);
        // 1920x1080 is a YUV size, so the next setLowLight(true) takes effect.
        params.setPictureSize(1920, 1080);
        params.setLowLight(true);
        assertTrue(params.lowLight);
        // Turning on RAW capture clears low light.
        params.setRawCapture(true);
        assertFalse(params.lowLight);
    }
}
