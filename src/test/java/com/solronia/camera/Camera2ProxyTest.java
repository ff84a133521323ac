/*
 * Drives Camera2Proxy, and the reader and callback classes around it, against a camera registered
 * on Robolectric's camera service. The camera never delivers frames, so the tests stand in for it.
 * They hand capture results to the recorded callbacks, queue fake images for QueueImageReader to
 * return, and call the reader listeners by hand. startSession() swaps the real capture session for
 * RecordingSession so each request can be inspected. idle() then runs the main-looper work before
 * the events are read. The expected numbers all come from characteristics().
 */
package com.solronia.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.OutputConfiguration;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowTotalCaptureResult;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;

/** The Camera2 jobs, driven through a camera registered on the shadowed camera service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Camera2ProxyTest.QueueImageReader.class)
public class Camera2ProxyTest {
    /**
     * A new instance per test, opened in setUp. tearDown stops its camera thread.
     */
    Camera2ManagerImpl manager;
    Camera2Proxy proxy;
    Camera2Parameters params;
    /**
     * Replaces proxy.captureSession in startSession(), so every request sent after that is
     * recorded here.
     */
    final RecordingSession session = new RecordingSession();
    /**
     * Collects callback output in arrival order, so the tests can compare it with one list.
     */
    final List<Object> events = new ArrayList<>();

    /** A 4000x3000 sensor: JPEG 4000x3000, YUV 1920x1080 and 4x2, ISO 100..1600, 1/10000..1 s. */
    static CameraCharacteristics characteristics() {
        // Each characteristic is set on a new shadow object, so a test can overwrite one, such as
        // the AF modes or the stream map, without touching the others.
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = shadowOf(c);
        s.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        // Crops, metering regions and face rectangles are all computed against this 4000x3000
        // array.
        s.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        s.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[] {0, 3});
        s.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] {0, 1, 4});
        s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, new int[] {1, 2, 3});
        s.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x21 /* HAL BLOB = JPEG */, new Size(4000, 3000))
                .addOutputSize(ImageFormat.YUV_420_888, new Size(1920, 1080))
                .addOutputSize(ImageFormat.YUV_420_888, new Size(4, 2)).build());
        s.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        // The ISO percentage log scale spans these bounds. Camera2ParametersTest's 50% equals 400
        // because sqrt(100 * 1600) = 400.
        s.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(100, 1600));
        // Bounds in nanoseconds. The HDR test's -2 EV frame is clamped at the 100000 ns lower end.
        s.set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, new Range<>(100000L, 1000000000L));
        // The focus percentage is a share of this value, so 50% gives 5.0.
        s.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f);
        // Compensation runs from -4 to 4 in steps of 1/2 EV. The emulation test replaces this with
        // (0, 0).
        s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-4, 4));
        s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 2));
        s.set(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES, new int[] {0, 1});
        return c;
    }

    @Before
    public void setUp() {
        android.hardware.camera2.CameraManager service = RuntimeEnvironment.getApplication()
                .getSystemService(android.hardware.camera2.CameraManager.class);
        shadowOf(service).addCamera("0", characteristics());
        CameraActivity.sInstance = Robolectric.buildActivity(CameraActivity.class).get();
        manager = new Camera2ManagerImpl();
        proxy = (Camera2Proxy) manager.openCamera(0);
        params = (Camera2Parameters) proxy.getParameters();
        // The image queue is static, so an image left over from an earlier test would otherwise be
        // handed out first.
        QueueImageReader.images.clear();
    }

    @After
    public void tearDown() {
        // Checks for null because a failure in setUp can leave manager unset.
        if (manager != null) manager.cameraThread.quit();
    }

    /** Builds the session on the shadowed device, then records requests on a session of its own. */
    void startSession() {
        // Builds the session on the shadowed device first, since the test asserts it exists before
        // swapping it out. Any request sent before the swap is not recorded.
        proxy.setPreviewTexture(new SurfaceTexture(0));
        assertNotNull(proxy.captureSession);
        proxy.captureSession = session;
    }

    static TotalCaptureResult result(Object... keysAndValues) {
        TotalCaptureResult r = ShadowTotalCaptureResult.newTotalCaptureResult();
        // Reads keys and values in pairs. An odd count throws ArrayIndexOutOfBoundsException on
        // the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // The unchecked cast lets one helper set keys of any value type.
            shadowOf(r).set((CaptureResult.Key<Object>) keysAndValues[i], keysAndValues[i + 1]);
        }
        return r;
    }

    static void idle() {
        // Runs whatever is queued on the main looper. The tests call it before reading events that
        // the proxy delivers there.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void openBuildsSessionAndStartsPreview() {
        assertNotNull(proxy.cameraDevice);
        // Before any zoom, the crop region is the full active array.
        assertEquals(new Rect(0, 0, 4000, 3000), proxy.cropRegion);
        assertFalse(proxy.busy);
        proxy.setPreviewTexture(new SurfaceTexture(0));
        assertNotNull(proxy.captureSession);
        assertFalse(params.restartRequired);
        proxy.startPreview();
        // After startPreview, the manager's preview state is 1.
        assertEquals(1, manager.previewState);
    }

    @Test
    public void autoFocusTriggersOnceAndReportsStateChanges() {
        startSession();
        proxy.setAutoFocusMoveCallback(moving -> events.add("moving " + moving));
        proxy.setAutoFocusCallback(focused -> events.add("focused " + focused));
        // The repeating preview request keeps the AF trigger idle.
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_IDLE, (int) session.repeating.get(CaptureRequest.CONTROL_AF_TRIGGER));
        // The autofocus goes out as one separate capture with trigger START in AUTO mode.
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_START, (int) session.captured.get(0).get(CaptureRequest.CONTROL_AF_TRIGGER));
        assertEquals(CaptureRequest.CONTROL_AF_MODE_AUTO, (int) session.captured.get(0).get(CaptureRequest.CONTROL_AF_MODE));

        CameraCaptureSession.CaptureCallback callback = session.repeatingCallback;
        // Passive scan reports "moving true".
        callback.onCaptureCompleted(session, null, result(CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN));
        callback.onCaptureCompleted(session, null, result(CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED));
        // The second FOCUSED_LOCKED result adds nothing, so "focused true" is reported once.
        callback.onCaptureCompleted(session, null, result(CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED));
        // NOT_FOCUSED_LOCKED reports "focused false".
        callback.onCaptureCompleted(session, null, result(CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED));
        idle();
        assertEquals(Arrays.asList("moving true", "focused true", "focused false"), events);
    }

    @Test
    public void autoFocusOnFixedFocusLensReportsFocusedWithoutRequest() {
        startSession();
        // Leaves only the first AF mode entry, so the lens counts as fixed-focus.
        shadowOf(manager.cameraCharacteristics).set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] {0});
        proxy.setAutoFocusCallback(focused -> events.add(focused));
        idle();
        // The callback gets true with no capture request, so session.captured stays empty.
        assertEquals(Arrays.asList((Object) true), events);
        assertTrue(session.captured.isEmpty());
        // While cancelAutoFocus runs, a new autofocus is refused.
        manager.focusCancelsRunning = 1;
        proxy.setAutoFocusCallback(focused -> events.add("second"));
        idle();
        // The second callback never fires, so events still holds only the first true.
        assertEquals(1, events.size());
    }

    @Test
    public void previewResultsReportExposureAndKeepAeState() {
        startSession();
        proxy.setFrameListener((iso, rate, ae) -> events.add(iso + "," + rate + "," + ae));
        events.clear();
        proxy.startPreview();
        // Supplies one preview result: ISO 400, an exposure of 10,000,000 ns and AE CONVERGED.
        session.repeatingCallback.onCaptureCompleted(session, null, result(
                CaptureResult.SENSOR_SENSITIVITY, 400, CaptureResult.SENSOR_EXPOSURE_TIME, 10000000L,
                CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED));
        idle();
        // 10 ms is reported as a rate of 100.0 per second, and CONVERGED as 2.
        assertEquals(Arrays.asList((Object) "400,100.0,2"), events);
        assertEquals(2, proxy.aeState);
        assertEquals("400", params.get("iso-value"));
        // The 10 ms exposure reads back as the shutter value "100", meaning 1/100 s.
        assertEquals("100", params.get("shutter-value"));
        params.get("iso-values");
        // ISO 400 sits halfway on the 100..1600 log scale. The percentage is checked only after
        // "iso-values" has been read.
        assertEquals("50", params.get("iso-pct"));
    }

    @Test
    public void faceDetectionAsksForFacesAndMapsThemToCameraArea() {
        startSession();
        // The one-element array lets the lambda store the faces it receives.
        Camera.Face[][] seen = new Camera.Face[1][];
        proxy.setFaceDetectionListener(faces -> seen[0] = faces);
        proxy.startFaceDetection();
        // Starting face detection turns on simple face detection and face-priority scene mode in
        // the repeating request.
        assertEquals(CaptureRequest.STATISTICS_FACE_DETECT_MODE_SIMPLE, (int) session.repeating.get(CaptureRequest.STATISTICS_FACE_DETECT_MODE));
        assertEquals(CaptureRequest.CONTROL_SCENE_MODE_FACE_PRIORITY, (int) session.repeating.get(CaptureRequest.CONTROL_SCENE_MODE));
        // One face covering the centre half of the 4000x3000 array, with score 90.
        session.repeatingCallback.onCaptureCompleted(session, null, result(CaptureResult.STATISTICS_FACES,
                new Face[] {new Face(new Rect(1000, 750, 3000, 2250), 90)}));
        idle();
        assertEquals(1, seen[0].length);
        // The array maps to -1000..1000, so x = 1000 / 4000 * 2000 - 1000 = -500 and x = 3000
        // gives 500. The y values work out the same way.
        assertEquals(new Rect(-500, -500, 500, 500), seen[0][0].rect);
        assertEquals(90, seen[0][0].score);
    }

    @Test
    public void takePictureRunsPrecaptureThenOneStillCaptureDeliveringJpeg() {
        startSession();
        proxy.takePicture(() -> events.add("shutter"), null, null, data -> events.add(new String(data)));
        CaptureRequest precapture = session.captured.get(0);
        // The first capture is the AE precapture trigger.
        assertEquals(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START, (int) precapture.get(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER));
        CameraCaptureSession.CaptureCallback preshot = session.callbacks.get(0);
        preshot.onCaptureCompleted(session, precapture, result());
        // Two completed precapture results lead to only one still request, so the second result
        // does not capture again.
        preshot.onCaptureCompleted(session, precapture, result());
        assertEquals(2, session.captured.size());
        assertEquals(CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE, (int) session.captured.get(1).get(CaptureRequest.CONTROL_CAPTURE_INTENT));
        // Sending the still took one of the two capture permits.
        assertEquals(1, proxy.captureSemaphore.availablePermits());

        // The shutter callback fires when the still capture starts.
        session.callbacks.get(1).onCaptureStarted(session, session.captured.get(1), 0, 0);
        FakeImage jpeg = new FakeImage(ImageFormat.JPEG, 4, 2, new FakePlane("JPEG".getBytes(), 4, 1));
        QueueImageReader.images.add(jpeg);
        // Feeds the fake JPEG through a listener built with the same picture callback, which reads
        // it from the queued image.
        new JpegReaderListener(proxy, data -> events.add(new String(data))).onImageAvailable(ImageReader.newInstance(4, 2, ImageFormat.JPEG, 2));
        idle();
        assertEquals(Arrays.asList("shutter", "JPEG"), events);
        // The image is closed once its bytes have been handed on, and the permit is returned, so
        // both permits are free again.
        assertTrue(jpeg.closed);
        assertEquals(2, proxy.captureSemaphore.availablePermits());
    }

    @Test
    public void jpegWithoutAPictureCallbackStillFreesItsImageAndPermit() throws Exception {
        startSession();
        // Takes a permit as a pending still would. The listener must hand it back even with no
        // callback to receive the data.
        proxy.captureSemaphore.acquire();
        FakeImage jpeg = new FakeImage(ImageFormat.JPEG, 4, 2, new FakePlane("JPEG".getBytes(), 4, 1));
        QueueImageReader.images.add(jpeg);
        new JpegReaderListener(proxy, null).onImageAvailable(ImageReader.newInstance(4, 2, ImageFormat.JPEG, 2));
        assertTrue(jpeg.closed);
        assertEquals(2, proxy.captureSemaphore.availablePermits());
    }

    @Test
    public void noStillIsAskedForWhileRecordingWiderThan1080p() {
        startSession();
        // A non-null extra surface counts as recording. A 2560-pixel width is wider than 1080p, so
        // no still is sent.
        proxy.extraSurface = new Surface(new SurfaceTexture(0));
        params.videoWidth = 2560;
        params.videoHeight = 1080;
        proxy.takePicture(null, null, null, null);
        // With busy set, takePicture also sends nothing.
        proxy.busy = true;
        proxy.takePicture(null, null, null, null);
        assertTrue(session.captured.isEmpty());
    }

    @Test
    public void precaptureIsSkippedWhenAeConvergedOrDeviceIsLegacy() {
        startSession();
        proxy.aeState = CaptureResult.CONTROL_AE_STATE_CONVERGED;
        params.setFlashMode("off");
        proxy.takePicture(null, null, null, null);
        // With AE converged and flash off, the still goes out at once without a precapture
        // trigger.
        assertNull(session.captured.get(0).get(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER));
        params.setFlashMode("on");
        proxy.takePicture(null, null, null, null);
        // With flash on, precapture runs even though AE has converged.
        assertEquals(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START, (int) session.captured.get(1).get(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER));
        proxy.busy = true;
        proxy.takePicture(null, null, null, null);
        // With busy set, the third request carries no precapture trigger.
        assertNull(session.captured.get(2).get(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER));
    }

    @Test
    public void emulatedExposureCompensationScalesTheStillExposure() {
        // A zero compensation range makes the parameters emulate compensation: ±5 steps of 0.5 EV.
        shadowOf(manager.cameraCharacteristics).set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(0, 0));
        assertEquals(5, params.getMaxExposureCompensation());
        assertEquals(-5, params.getMinExposureCompensation());
        assertEquals(0.5f, params.getExposureCompensationStep(), 0f);
        startSession();
        // Step 2 at 0.5 EV is +1 EV.
        params.setExposureCompensation(2);
        proxy.aeState = CaptureResult.CONTROL_AE_STATE_CONVERGED;
        proxy.exposureTime = 10000000L;
        proxy.takePicture(null, null, null, null);
        CaptureRequest still = session.captured.get(0);
        assertEquals(CaptureRequest.CONTROL_AE_MODE_OFF, (int) still.get(CaptureRequest.CONTROL_AE_MODE));
        // +1 EV doubles the 10,000,000 ns exposure to 20,000,000 ns, with AE turned off so the
        // sensor uses that value.
        assertEquals(20000000L, (long) still.get(CaptureRequest.SENSOR_EXPOSURE_TIME));
    }

    /** A YUV frame of one grey level (chroma neutral) for the 4x2 picture size. */
    static FakeImage yuv(int luma) {
        // A 4x2 luma plane is 8 bytes, with row stride 4 and pixel stride 1.
        byte[] y = new byte[8];
        Arrays.fill(y, (byte) luma);
        // Two chroma samples per plane at pixel stride 2 fit in 4 bytes. The value 128 means no
        // colour. The U and V planes wrap the same array.
        byte[] chroma = {(byte) 128, (byte) 128, (byte) 128, (byte) 128};
        return new FakeImage(ImageFormat.YUV_420_888, 4, 2, new FakePlane(y, 4, 1),
                new FakePlane(chroma, 4, 2), new FakePlane(chroma, 4, 2));
    }

    @Test
    public void hdrBracketCapturesThreeExposuresAndMergesTheBurst() {
        params.setPictureSize(4, 2);
        // Uses the 4x2 YUV size so that the fake frames below match the picture size.
        params.setHdr(true, 0f, 1f, 100, 256, 0);
        assertTrue(params.hdrEnabled);
        startSession();
        proxy.aeState = CaptureResult.CONTROL_AE_STATE_CONVERGED;
        // Stands in for the last preview reading, which the bracket is built around.
        proxy.iso = 200;
        proxy.exposureTime = 300000L;
        proxy.takePicture(null, null, null, data -> events.add(data.length));
        List<Long> exposures = new ArrayList<>();
        for (CaptureRequest r : session.captured) exposures.add(r.get(CaptureRequest.SENSOR_EXPOSURE_TIME));
        // 300 us at -2 EV is clamped to the 100 us minimum; +2 EV gives 1.2 ms.
        assertEquals(Arrays.asList(300000L, 100000L, 1200000L), exposures);
        // The burst holds the ZSL permit until its frames have been handled.
        assertEquals(0, proxy.zslSemaphore.availablePermits());

        ImageReader reader = ImageReader.newInstance(4, 2, ImageFormat.YUV_420_888, 32);
        YuvReaderListener listener = new YuvReaderListener(proxy, data -> events.add(data.length));
        // One frame per bracket exposure, in the same order: base, -2 EV and +2 EV.
        for (int luma : new int[] {120, 40, 220}) {
            QueueImageReader.images.add(yuv(luma));
            listener.onImageAvailable(reader);
        }
        // Only the third frame produces a callback, one of 64 bytes.
        assertEquals(Arrays.asList((Object) 64), events);
        // Handling the last frame of the burst returns the ZSL permit.
        assertEquals(1, proxy.zslSemaphore.availablePermits());

        List<Integer> progress = new ArrayList<>();
        proxy.progressCallback = progress::add;
        // 12 bytes holds one 4x2 YUV 420 frame: 8 luma bytes plus 4 chroma bytes.
        byte[] merged = new byte[12];
        manager.nativeProcessHdr(merged, manager.burstCount, 0, manager.minBurst, manager.burstSize, -1, -1,
                manager.defaultIso, manager.defaultQuality);
        // The merged luma must lie strictly between the darkest frame (40) and the brightest
        // (220).
        assertTrue((merged[0] & 255) > 40 && (merged[0] & 255) < 220);
        // The last progress report is -1.
        assertEquals(-1, (int) progress.get(progress.size() - 1));
    }

    @Test
    public void lowLightBurstIsAveraged() {
        params.setPictureSize(4, 2);
        params.setLowLight(true);
        startSession();
        // No permit is free, as if a burst had taken it. The third frame puts one back.
        proxy.zslSemaphore = new Semaphore(0);
        ImageReader reader = ImageReader.newInstance(4, 2, ImageFormat.YUV_420_888, 32);
        YuvReaderListener listener = new YuvReaderListener(proxy, data -> events.add(data.length));
        // These three frames average to a luma of (30 + 60 + 90) / 3 = 60.
        for (int luma : new int[] {30, 60, 90}) {
            QueueImageReader.images.add(yuv(luma));
            listener.onImageAvailable(reader);
        }
        assertEquals(Arrays.asList((Object) 64), events);
        assertEquals(1, proxy.zslSemaphore.availablePermits());
        proxy.progressCallback = progress -> { };
        Bitmap bitmap = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        manager.nativeProcessLowlight(bitmap, 4, 2, manager.lowLightLevel);
        // Luma 60 is grey 51 in full-range RGB.
        assertEquals(51, Color.green(bitmap.getPixel(3, 1)));
    }

    @Test
    public void rawMarkerIsReportedOnceWhicheverOfImageAndResultComesFirst() {
        params.setRawCapture(true);
        List<Integer> raw = new ArrayList<>();
        CaptureResultCallback captureCallback = new CaptureResultCallback(proxy, null, data -> raw.add(data.length));
        RawReaderListener rawListener = new RawReaderListener(proxy, data -> raw.add(data.length));
        // An image on its own reports nothing, because it waits for its capture result.
        rawListener.onImageAvailable(null);
        assertTrue(raw.isEmpty());
        captureCallback.onCaptureCompleted(session, null, result());
        // The first result pairs with the waiting image and reports once (8). The second result
        // waits for the next image.
        captureCallback.onCaptureCompleted(session, null, result());
        assertEquals(Arrays.asList(8), raw);
        // The capture callback keeps the latest result on the proxy.
        assertNotNull(proxy.lastResult);
        rawListener.onImageAvailable(null);
        // The second image pairs with the waiting result and gives the second report.
        assertEquals(Arrays.asList(8, 8), raw);
    }

    @Test
    public void dngSaveWithoutARawImageStillFreesItsPermit() throws Exception {
        // Sets the timestamp source on the characteristics before the save runs.
        shadowOf(manager.cameraCharacteristics).set(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE, 0);
        // No image is queued, so acquireNextImage() yields null.
        proxy.rawImageReader = ImageReader.newInstance(4, 2, ImageFormat.RAW_SENSOR, 4);
        proxy.rawSemaphore = new Semaphore(3);
        proxy.lastResult = result();
        String path = RuntimeEnvironment.getApplication().getCacheDir() + "/D.dng";
        new DngSaveTask(proxy, path, RuntimeEnvironment.getApplication(), "D").run();
        // The save returns its permit even with no raw image, taking 3 permits to 4.
        assertEquals(4, proxy.rawSemaphore.availablePermits());
    }

    @Test
    public void glRecordingOpensDrawsAndClosesEglOnTheCameraThread() {
        proxy.extraSurface = new Surface(new SurfaceTexture(0));
        manager.previewing = true;
        // Closed here so that the block below waits for the recording's first drawn frame.
        manager.frameCondition.close();
        new RecordingStarter(proxy).run();
        // Returns true only if the camera thread opened the surface and drew within 2 seconds.
        assertTrue(manager.frameCondition.block(2000));
        assertNotNull(manager.eglSurface);
        manager.stopPreview();
        // stopPreview releases both the EGL surface and its context.
        assertNull(manager.eglSurface);
        assertNull(manager.eglContext);
    }

    /** Records every request and its callback; the device under Robolectric delivers no results. */
    static class RecordingSession extends CameraCaptureSession {
        /**
         * Each capture request and its callback share an index, so callbacks.get(i) answers
         * captured.get(i).
         */
        final List<CaptureRequest> captured = new ArrayList<>();
        final List<CaptureCallback> callbacks = new ArrayList<>();
        /**
         * Holds only the latest repeating request and callback. Each new setRepeatingRequest
         * replaces them.
         */
        CaptureRequest repeating;
        CaptureCallback repeatingCallback;

        @Override public int capture(CaptureRequest r, CaptureCallback cb, Handler h) {
            captured.add(r);
            callbacks.add(cb);
            return 0;
        }
        /**
         * Burst requests are accepted but not recorded.
         */
        @Override public int captureBurst(List<CaptureRequest> l, CaptureCallback cb, Handler h) { return 0; }
        @Override public int setRepeatingRequest(CaptureRequest r, CaptureCallback cb, Handler h) {
            repeating = r;
            repeatingCallback = cb;
            return 0;
        }
        @Override public int setRepeatingBurst(List<CaptureRequest> l, CaptureCallback cb, Handler h) { return 0; }
        @Override public CameraDevice getDevice() { return null; }
        @Override public void prepare(Surface s) { }
        @Override public void prepare(int max, Surface s) { }
        @Override public void tearDown(Surface s) { }
        @Override public void finalizeOutputConfigurations(List<OutputConfiguration> l) { }
        @Override public void stopRepeating() { }
        @Override public void abortCaptures() { }
        @Override public boolean isReprocessable() { return false; }
        @Override public Surface getInputSurface() { return null; }
        @Override public void close() { }
    }

    static final class FakePlane extends Image.Plane {
        final ByteBuffer buffer;
        final int rowStride;
        final int pixelStride;

        FakePlane(byte[] data, int rowStride, int pixelStride) {
            // Wraps the array without copying it. Readers advance this one buffer's position, so a
            // plane is meant to be read once.
            buffer = ByteBuffer.wrap(data);
            this.rowStride = rowStride;
            this.pixelStride = pixelStride;
        }
        @Override public int getRowStride() { return rowStride; }
        @Override public int getPixelStride() { return pixelStride; }
        @Override public ByteBuffer getBuffer() { return buffer; }
    }

    static final class FakeImage extends Image {
        final int format;
        final int width;
        final int height;
        final Plane[] planes;
        /**
         * Set by close(), so a test can check that the code under test released the image.
         */
        boolean closed;

        FakeImage(int format, int width, int height, Plane... planes) {
            this.format = format;
            this.width = width;
            this.height = height;
            this.planes = planes;
        }
        @Override public int getFormat() { return format; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public long getTimestamp() { return 0; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Plane[] getPlanes() { return planes; }
        @Override public void close() { closed = true; }
    }

    /** Hands out the test's images: no camera ever fills an ImageReader under Robolectric. */
    @Implements(ImageReader.class)
    public static class QueueImageReader extends ShadowImageReader {
        /**
         * Static, so it is shared across tests and emptied in setUp.
         */
        static final ArrayDeque<Image> images = new ArrayDeque<>();

        @Implementation
        protected Image acquireNextImage() {
            // Returns null once the queue is empty, the same as a reader with no image ready.
            return images.poll();
        }
    }
}
