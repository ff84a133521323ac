/*
 * Tests the panorama screen, held in a VideoModule field, after launching the camera and switching
 * module. Synthetic NV21 frames of a wide scene go through the shadow camera's preview callback.
 * Each test presses the shutter and sends frames at growing offsets as a pan, then checks
 * progress, the too-fast hint, automatic and manual stops, the saved JPEG with its media row, the
 * failure dialog, and the mode dial.
 */
package com.solronia.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.solronia.snap.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** VideoModule from the start of the camera, frames from a wide scene. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = JpegCameraShadow.class)
public class PanoramaModuleTest {
    /**
     * Size of every generated frame.
     */
    private static final int W = 640;
    private static final int H = 480;
    private ActivityController<CameraActivity> controller;
    private CameraActivity activity;
    private VideoModule module;

    @Before
    public void enterPanorama() throws Exception {
        controller = StartCamera.launch(StartCamera.launcherIntent());
        activity = controller.get();
        activity.switchToModule();
        shadowOf(Looper.getMainLooper()).idle();
        // Read only after switchToModule and an idle, once the new module is installed.
        module = (VideoModule) activity.sModule;
    }

    @After
    public void tearDown() {
        // Pausing through destroy releases the camera between tests.
        controller.pause().stop().destroy();
    }

    /** Scene luma at column x: smooth, never repeating within a frame. */
    private static int scene(int x) {
        // Two sines with periods 23 and 71 keep the luma in 18..238, inside a byte; x = 0 gives
        // 128.
        return (int) (128 + 60 * Math.sin(x / 23.0) + 50 * Math.sin(x / 71.0));
    }

    /** An NV21 preview frame of the scene seen from offset x (grey: neutral chroma). */
    private void frame(int offset) {
        // NV21 is a W*H luma plane followed by interleaved chroma half that size: 640*480*3/2 =
        // 460800 bytes.
        byte[] nv21 = new byte[W * H * 3 / 2];
        for (int x = 0; x < W; x++) {
            // Each column has one luma, so the picture varies only horizontally, and a larger
            // offset shows the scene panned that many pixels.
            byte lum = (byte) scene(offset + x);
            for (int y = 0; y < H; y++) {
                nv21[y * W + x] = lum;
            }
        }
        // Chroma 128 is neutral, giving a grey frame.
        java.util.Arrays.fill(nv21, W * H, nv21.length, (byte) 128);
        // Delivers the frame synchronously to the module's preview callback on the Camera held by
        // its Camera1Proxy.
        ShadowCamera camera = Shadow.extract(((Camera1Proxy) module.cameraProxy).camera);
        camera.invokePreviewCallback(nv21);
    }

    private static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 500 polls, 10 ms apart. Returns false instead of failing, so the caller's assert
        // reports the failure.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    private void shutter() {
        activity.sShutterButton.performClick();
    }

    @Test
    public void switchToModuleShowsThePanoramaScreen() {
        assertTrue(module.isIdle());
        assertNotNull(activity.findViewById(R.id.panorama_preview_surface));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.panorama_mode_dial).getVisibility());
        assertEquals(View.VISIBLE, activity.sShutterButton.getVisibility());
        assertEquals(View.INVISIBLE, activity.sVideoShutterButton.getVisibility());
        assertTrue(shadowOf(((Camera1Proxy) module.cameraProxy).camera).isPreviewing());
        // The shutter row showing must not freeze the frames.
        activity.onShutterVisibilityChanged(true);
        assertFalse(module.paused);
        // The tracking frame shows with the first preview frame.
        assertEquals(View.INVISIBLE, module.preview.getVisibility());
        frame(0);
        assertEquals(View.VISIBLE, module.preview.getVisibility());
        // Back is ignored while a sweep runs.
        shutter();
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void framesMoveTheProgressUntilTheSweepEnds() throws Exception {
        frame(0);
        shutter();
        // panoramaState is 1 while a sweep runs and 0 once it stops.
        assertEquals(1, module.panoramaState);
        int last = -1;
        int x = 0;
        // Twenty frames 64 px apart cover offsets 0..1216, about a third of the 3840 px sweep, and
        // leave x at 1280.
        for (int i = 0; i < 20; i++, x += 64) {
            frame(x);
        }
        int progress = module.progressView.getProgress();
        assertTrue("progress " + progress, progress > 20 && progress < 60);
        assertEquals(View.GONE, module.hintView.getVisibility());
        // A pan of a quarter of the frame each frame is too fast.
        frame(x += 150);
        frame(x += 150);
        assertEquals(View.VISIBLE, module.hintView.getVisibility());
        // The capture stops by itself at the end of the sweep (six preview widths).
        for (int i = 0; i < 60 && module.panoramaState == 1; i++) {
            frame(x += 64);
            // Progress never goes backwards while capturing; the frame that ends the sweep may
            // reset it.
            assertTrue(module.progressView.getProgress() >= last || module.panoramaState == 0);
            last = module.progressView.getProgress();
        }
        assertEquals(0, module.panoramaState);
        // The end lands near 6 * 640 = 3840, allowing one step early and a few late.
        assertTrue(x >= 6 * W - 64 && x < 6 * W + 256);
        assertTrue(waitFor(module::isIdle));
    }

    @Test
    public void stopSavesTheStitchedJpegWithItsMediaStoreRow() throws Exception {
        frame(0);
        shutter();
        // Offsets 0..1280 in steps of 40, 33 frames.
        for (int x = 0; x <= 1280; x += 40) {
            frame(x);
        }
        // A second press stops the sweep early. Saving finishes asynchronously, hence the wait for
        // clickTarget.
        shutter();
        assertTrue(waitFor(() -> module.isIdle() && module.clickTarget != null));

        String path;
        try (Cursor row = activity.getContentResolver().query(module.clickTarget,
                new String[] {"_data", "orientation", "width"}, null, null, null)) {
            assertTrue(row.moveToFirst());
            path = row.getString(0);
            assertEquals(90, row.getInt(1));
            // The stored width matches the decoded file.
            assertEquals(BitmapFactory.decodeFile(path).getWidth(), row.getInt(2));
        }
        assertEquals(new File(CameraStorage.storageDirectory), new File(path).getParentFile());
        Bitmap stitched = BitmapFactory.decodeFile(path);
        // The frames are joined where they were tracked: the image is the scene.
        assertTrue("width " + stitched.getWidth() + "x" + stitched.getHeight(),
                stitched.getWidth() >= 1280 && stitched.getWidth() <= 1280 + W);
        assertEquals(H, stitched.getHeight());
        for (int x = 0; x < stitched.getWidth(); x += 97) {
            // The low byte is blue; in a grey image it equals luma. The tolerance allows for JPEG
            // loss.
            int lum = stitched.getPixel(x, H / 2) & 0xff;
            assertTrue("column " + x, Math.abs(lum - scene(x)) < 12);
        }
        Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().stream()
                .filter(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction()))
                .findFirst().get();
        assertEquals(module.clickTarget, scan.getData());
        // The quick result shows; a tap opens the saved panorama.
        assertNotNull(module.resultView.getDrawable());
        module.resultView.performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(module.clickTarget, view.getData());
        assertEquals(View.GONE, module.progressView.getVisibility());
    }

    @Test
    public void failedStitchShowsTheDialogWhoseButtonResets() throws Exception {
        frame(0);
        shutter();
        // A second frame at the same offset means no pan, so stitching fails.
        frame(0);
        shutter();
        View decor = activity.getWindow().getDecorView();
        assertTrue(waitFor(() -> decor.findViewById(R.id.rotate_dialog_root_layout) != null
                && decor.findViewById(R.id.rotate_dialog_root_layout).getVisibility() == 0));
        View dialog = decor.findViewById(R.id.rotate_dialog_root_layout);
        assertEquals(activity.getString(R.string.panorama_failed),
                ((TextView) dialog.findViewById(R.id.rotate_dialog_text)).getText().toString());
        assertNull(module.clickTarget);
        // The failed quick result leaves the thumbnail: no panorama was saved before.
        assertNull(module.resultView.getDrawable());
        // Set before the button press so that its clearing by the reset can be checked afterwards.
        activity.getWindow().addFlags(128);
        dialog.findViewById(R.id.rotate_dialog_button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, dialog.getVisibility());
        assertTrue(module.isIdle());
        assertEquals(0, activity.getWindow().getAttributes().flags & 128);
    }

    @Test
    public void dialChoiceRecreatesTheActivityWithPhotoModule() {
        View dial = module.modeDial;
        float w = dial.getWidth();
        float h = dial.getHeight();
        long t = SystemClock.uptimeMillis();
        // Dragging from bottom centre to right centre shows the alternate title; lifting there
        // selects it.
        dial.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w / 2, h, 0));
        dial.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, w, h / 2, 0));
        assertEquals(View.VISIBLE, module.altTitleView.getVisibility());
        dial.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, w, h / 2, 0));
        // Idling 300 ms lets the posted recreation run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        String mode = android.preference.PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("pref_pasm_key", null);
        assertNotNull(mode);
        assertTrue(!"12".equals(mode));
        // A new sInstance shows that the activity was recreated.
        assertTrue(CameraActivity.sInstance != activity);
        assertTrue(CameraActivity.sInstance.sModule instanceof PhotoModule);
    }
}
