/*
 * Launches the camera through StartCamera, pushes three solid-colour JPEG frames into the photo
 * module's image saver, and waits on both the main looper and real time for the saver to finish.
 * The checks are that a bracket yields one merged JPEG whose brightness lies between the under and
 * over frames, that the editor option hands the three saved frames to HDRActivity, that two
 * shutter presses leave two MediaStore rows at 1280 by 960, and that quickly generated file names
 * never collide.
 */
package com.solronia.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.provider.MediaStore;


import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The three frames of an HDR bracket as the capture enqueues them (1 normal, 2 under, 3 over).
 * Runs under the start command's own @Config, so its shots are shots from the start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HdrCaptureTest extends StartCamera {
    /**
     * Indexed by frame order, matching the enqueue argument i + 1: normal, under, over.
     */
    private static final int[] LEVELS = {120, 45, 215};
    private ActivityController<CameraActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            // Takes the activity through to destroy, so the next test launches a fresh one.
            controller.pause().stop().destroy();
        }
    }

    private PhotoModule launch() throws Exception {
        controller = StartCamera.launch(StartCamera.launcherIntent());
        return CameraActivity.getPhotoModule();
    }

    private static byte[] frame(int level) {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        // Level 120 gives rgb(120, 108, 96): green and blue are 90% and 80% of red, so each frame
        // is one uniform brightness.
        bitmap.eraseColor(Color.rgb(level, level * 9 / 10, level * 8 / 10));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    private static void bracket(PhotoModule module) {
        // The shutter checks free space first, which creates the folder.
        CameraStorage.getAvailableSpace(module.activity);
        for (int i = 0; i < 3; i++) {
            // The last argument numbers the frames 1 to 3, in the order the class comment gives.
            module.imageSaver.enqueue(frame(LEVELS[i]), null, "HDR" + i, null, 64, 48, 0, 256, i + 1);
        }
    }

    private static File[] jpegs() {
        File[] files = new File(CameraStorage.storageDirectory).listFiles((d, n) -> n.endsWith(".jpg"));
        // listFiles returns null when the folder does not exist; an empty array keeps the length
        // checks working.
        return files == null ? new File[0] : files;
    }

    private static void idleUntil(BooleanSupplier done) throws Exception {
        // Up to 500 rounds of 20 ms looper time plus 20 ms real sleep, about 10 s each way; the
        // sleep lets threads outside the looper make progress. It returns without failing when
        // time runs out, leaving the assertions to report it.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    @Test
    public void bracketSavesOneMergedJpegWithMidTonesBetweenTheFrames() throws Exception {
        PhotoModule module = launch();
        // Counting first allows for JPEGs already left by the launch or earlier work.
        int before = jpegs().length;
        bracket(module);
        idleUntil(() -> jpegs().length > before && module.imageSaver.queue.isEmpty());
        File[] saved = jpegs();
        assertEquals(before + 1, saved.length);
        // The newest file by modification time is taken as the merged picture.
        File merged = saved[0];
        for (File f : saved) {
            merged = f.lastModified() >= merged.lastModified() ? f : merged;
        }
        int luma = HdrEditorTest.meanLuma(merged);
        // Mean luma has to fall strictly between the under level 45 and the over level 215.
        assertTrue("merged " + luma, luma > LEVELS[1] && luma < LEVELS[2]);
    }

    @Test
    public void withTheEditorOnTheThirdFrameOpensHdrActivityOnTheSavedFrames() throws Exception {
        PhotoModule module = launch();
        module.preferences.edit().putString("pref_camera_hdr_editor_key", "on").apply();
        bracket(module);
        Intent[] editor = new Intent[1];
        // getNextStartedActivity removes each intent it returns, so the loop passes over other
        // started activities until HDRActivity's appears.
        idleUntil(() -> (editor[0] = shadowOf(controller.get()).getNextStartedActivity()) != null
                && editor[0].getComponent().getClassName().equals(HDRActivity.class.getName()));
        assertEquals(HDRActivity.class.getName(), editor[0].getComponent().getClassName());
        for (String key : new String[] {"normalpath", "underpath", "overpath"}) {
            assertTrue(key, new File(editor[0].getStringExtra(key)).exists());
        }
        assertEquals("off", editor[0].getStringExtra("keep"));
    }

    @Test
    public void twoShotsLeaveOnlyTheRowsOfTheirMergedPicturesAtThePictureSize() throws Exception {
        PhotoModule module = launch();
        module.preferences.edit().putString("pref_camera_hdr_key", "on").apply();
        for (int shot = 1; shot <= 2; shot++) {
            int saved = shot;
            module.captureButton.performClick();
            // Each shot waits until exactly that many JPEGs exist, the capture flag is clear and
            // the saver queue is empty, so the second press starts only after the first shot has
            // finished.
            idleUntil(() -> jpegs().length == saved && !module.hdrCapture
                    && module.imageSaver.queue.isEmpty());
        }
        try (Cursor c = module.mContentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {"_data", "width", "height"}, null, null, null)) {
            assertEquals(2, c.getCount());
            while (c.moveToNext()) {
                BitmapFactory.Options o = new BitmapFactory.Options();
                // Reads only the size from the file header, without decoding pixels.
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(c.getString(0), o);
                assertEquals(c.getString(0), "1280x960", o.outWidth + "x" + o.outHeight);
                // The size stored in the row has to match the size of the file itself.
                assertEquals("1280x960", c.getInt(1) + "x" + c.getInt(2));
            }
        }
    }

    @Test
    public void picturesNamedInTheSaversOrderOfTwoQuickHdrShotsAllGetTheirOwnName() {
        long second = 1_765_881_669_000L; // a past second, :09
        // Shot 1's frames (:09, :09, :10), its merge at :12, shot 2's frames in :10, its merge at :13.
        long[] order = {0, 500, 1200, 3100, 1300, 1500, 1800, 4000};
        Set<String> names = new HashSet<>();
        for (long offset : order) {
            names.add(CameraUtil.createJpegName(second + offset));
        }
        // All eight names have to be distinct, so createJpegName must tell apart times within the
        // same second.
        assertEquals(names.toString(), order.length, names.size());
    }
}
