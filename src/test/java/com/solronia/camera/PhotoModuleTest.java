/*
 * Drives the camera activity under Robolectric through the user's own paths (shutter clicks,
 * settings choices, touch gestures) and checks the results on disk, in the MediaStore, in EXIF and
 * in the shadow camera's parameters. Each test launches through StartCamera and keeps the
 * ActivityController in a field, so tearDown can run the activity down and reset CameraStorage's
 * static settings before the next test. Capture is asynchronous: a test clicks the shutter, then
 * polls with idleUntil until a saved file exists and cameraState is back at 0. savedJpegs lists
 * whatever directory CameraStorage.storageDirectory names at the moment it is called.
 */
package com.solronia.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solronia.camera.ui2.PieMenu;
import com.solronia.snap.R;
import com.solronia.snap.util.FileDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The photo module's jobs on the camera screen: shutter to saved JPEG, storage folder or document
 * tree chosen in the settings, save failure, tap focus, pinch zoom, self-timer (video and the
 * capture intents: VideoRecordingTest).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = JpegCameraShadow.class)
public class PhotoModuleTest {
    /**
     * Set by launch and read by tearDown and by tests that need the activity itself; it stays null
     * if a test fails before launching.
     */
    private ActivityController<CameraActivity> controller;

    @After
    public void tearDown() {
        // A test that throws before launch leaves no activity to shut down.
        if (controller != null) {
            // Runs the activity down in lifecycle order, so the next test starts with a fresh one.
            controller.pause().stop().destroy();
        }
        // Storage settings are static: back to the default folder, plain files.
        CameraStorage.updateStorageSettings(RuntimeEnvironment.getApplication(), "Default", "on", "off");
        // The stamp position and filter are also static and are changed through the settings menu
        // by the stamp and filter tests.
        CameraStorage.setTimestampPosition(0);
        CameraStorage.setFilterName("off");
    }

    /** Launches the camera, lets the trial countdown run and waits for the preview. */
    private PhotoModule launch(Intent intent) throws Exception {
        // Keeping the controller lets tearDown and the picker tests reach the activity.
        controller = StartCamera.launch(intent);
        // The module is read through a static accessor on CameraActivity, not from the controller.
        return CameraActivity.getPhotoModule();
    }

    /**
     * Polls at most 250 times; each round advances the main looper's clock 20 ms and also sleeps
     * 20 ms of real time, so work on other threads can finish. The worst case is about 5 s of
     * each. It never fails on a timeout: the caller's assertions report that.
     */
    private static void idleUntil(java.util.function.BooleanSupplier done) throws Exception {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // A last idle runs whatever was posted for the current time after the condition became
        // true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The _data paths of the rows in a MediaStore table. */
    private static java.util.List<String> rows(PhotoModule module, Uri table) {
        java.util.List<String> paths = new java.util.ArrayList<>();
        // try-with-resources closes the cursor even when an assertion later fails.
        try (Cursor c = module.mContentResolver.query(table, new String[] {"_data"}, null, null,
                null)) {
            while (c.moveToNext()) {
                paths.add(c.getString(0));
            }
        }
        return paths;
    }

    /**
     * listFiles returns null when the folder is missing or unreadable; that becomes an empty
     * array, so polling conditions can read .length before the first save.
     */
    private static File[] savedJpegs() {
        File dir = new File(CameraStorage.storageDirectory);
        // Only ".jpg" names count, so a file still being written under another extension is not
        // mistaken for a finished picture.
        File[] files = dir.listFiles((d, name) -> name.endsWith(".jpg"));
        return files == null ? new File[0] : files;
    }

    /**
     * A single-pointer event whose down time equals its event time, with no meta state, dispatched
     * through the activity so the whole view hierarchy sees it as a real touch.
     */
    private static void touch(CameraActivity activity, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent ev = MotionEvent.obtain(now, now, action, x, y, 0);
        activity.dispatchTouchEvent(ev);
        // Returns the event to MotionEvent's pool once dispatch is done.
        ev.recycle();
    }

    @Test
    public void shutterSavesJpegWithItsMediaStoreRow() throws Exception {
        PhotoModule module = launch(StartCamera.launcherIntent());
        assertTrue(module.captureButton.isEnabled());

        module.captureButton.performClick();
        // Waits for both conditions: the file alone can appear before the module has finished the
        // capture.
        idleUntil(() -> savedJpegs().length > 0 && module.cameraState == 0);

        File[] jpegs = savedJpegs();
        assertEquals(1, jpegs.length);
        byte[] data = Files.readAllBytes(jpegs[0].toPath());
        // A JPEG stream always opens with the SOI marker, the bytes FF D8.
        assertEquals((byte) 0xFF, data[0]);
        assertEquals((byte) 0xD8, data[1]);
        // The row was reserved before the shot and names the saved file.
        assertEquals(java.util.Collections.singletonList(jpegs[0].getAbsolutePath()),
                rows(module, MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
        // The camera wrote the rotation as EXIF orientation, with the date; the row has the file's size.
        ExifInterface exif = new ExifInterface(jpegs[0].getPath());
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90,
                exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        assertNotNull(exif.getAttribute(ExifInterface.TAG_DATETIME));
        // Decoding gives the real pixel size, which the MediaStore row's width and height columns
        // must match.
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        try (Cursor c = module.mContentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {"width", "height"}, null, null, null)) {
            c.moveToFirst();
            // Compared as "WxH" strings so that a failure shows both sizes in one message.
            assertEquals(bitmap.getWidth() + "x" + bitmap.getHeight(), c.getInt(0) + "x" + c.getInt(1));
        }
        // The postview callback came between shutter and JPEG.
        assertTrue(module.postViewCallbackTime >= module.shutterCallbackTime && module.postViewCallbackTime > 0);
        // The preview runs again and the shutter takes the next shot.
        assertTrue(module.captureButton.isEnabled());
        // The proxy hands out the underlying android.hardware.Camera through getPreviewData, which
        // lets the shadow report its preview state.
        assertTrue(shadowOf((Camera) module.cameraProxy.getPreviewData()).isPreviewing());
        // The stored quality is the name upgradeSettings writes, "superfine" by default.
        assertEquals(85, ((Camera) module.cameraProxy.getPreviewData()).getParameters().getJpegQuality());
    }

    /** Picks entry index from the setting's value list, as a tap in the settings does. */
    private static void choose(PhotoModule module, String key, int index) {
        module.settingsMenu.onValueSelected(module.preferenceGroup.findPreference(key), 0);
        ((ListView) module.settingsMenu.activePopup.listView).performItemClick(null, index, 0);
    }

    /** Shoots; returns the picture turned upright by its EXIF orientation, and deletes its file. */
    private static Bitmap shoot(PhotoModule module) throws Exception {
        module.captureButton.performClick();
        idleUntil(() -> savedJpegs().length > 0 && module.cameraState == 0);
        File file = savedJpegs()[0];
        byte[] data = Files.readAllBytes(file.toPath());
        file.delete();
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        Matrix upright = new Matrix();
        // Rotating by the EXIF orientation gives the picture as a viewer would show it, so the
        // stamp corner is checked in screen terms.
        upright.postRotate(ExifUtils.getOrientation(data));
        // The filter flag true gives bilinear sampling during the rotation.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), upright, true);
    }

    @Test
    public void dateStampPositionChosenInSettingsStampsThatCornerOfTheNextPicture() throws Exception {
        PhotoModule module = launch(StartCamera.launcherIntent());
        ListPreference stamp = module.preferenceGroup.findPreference("pref_timestamp");
        // Index 4 in the stamp list is the entry checked on the next line.
        choose(module, "pref_timestamp", 4);
        assertEquals("Lower right", stamp.entries[stamp.findIndexOfValue(stamp.getValue())]);
        Bitmap shown = shoot(module);
        int w = shown.getWidth();
        int h = shown.getHeight();
        int[] px = new int[w * h];
        shown.getPixels(px, 0, w, 0, 0, w, h);
        // The frame has no white: white pixels are the stamp.
        int inCorner = 0;
        int elsewhere = 0;
        for (int i = 0; i < px.length; i++) {
            if (Color.red(px[i]) > 230 && Color.green(px[i]) > 230 && Color.blue(px[i]) > 230) {
                // i % w is the pixel's column and i / w its row; both past the half put it in the
                // lower-right quarter. With w = 100 and h = 80, pixel 7575 is column 75, row 75,
                // and counts as in the corner.
                if (i % w > w / 2 && i / w > h / 2) {
                    inCorner++;
                } else {
                    elsewhere++;
                }
            }
        }
        // More than 20 white pixels means a visible stamp; zero elsewhere means none of it leaked
        // outside the chosen corner.
        assertTrue(inCorner > 20);
        assertEquals(0, elsewhere);
    }

    @Test
    public void builtInFilterChangesTheNextPictureAndOffRestoresIt() throws Exception {
        PhotoModule module = launch(StartCamera.launcherIntent());
        ListPreference filter = module.preferenceGroup.findPreference("pref_postprocessing_key");
        // The index is looked up by value so the test does not depend on the order of the filter
        // list.
        choose(module, "pref_postprocessing_key", filter.findIndexOfValue("grayscale"));
        // Red and blue within 8 of each other at pixel (4, 4) shows the colour was removed.
        int grey = shoot(module).getPixel(4, 4);
        assertTrue(Math.abs(Color.red(grey) - Color.blue(grey)) < 8);
        // Index 0 turns the filter back off; the next shot must show the frame's colour again.
        choose(module, "pref_postprocessing_key", 0);
        int colour = shoot(module).getPixel(4, 4);
        // In the unfiltered frame, blue exceeds red by more than 40 at that pixel, which a grey
        // result cannot do.
        assertTrue(Color.blue(colour) - Color.red(colour) > 40);
    }

    /** Picks the storage folder in the settings; returns the picker the module started. */
    private ShadowActivity.IntentForResult chooseStorage(PhotoModule module) {
        module.settingsMenu.onValueSelected(
                module.preferenceGroup.findPreference("pref_camera_storage_key"), 0);
        return shadowOf(controller.get()).getNextStartedActivityForResult();
    }

    @Test
    public void documentTreeChosenInSettingsReceivesTheNextPicture() throws Exception {
        // Registers the provider that serves the tree URI handed back below.
        TreeDocumentsProvider.register();
        File tree = new File(Environment.getExternalStorageDirectory(), "Pictures/Snap");
        // The tree folder must already exist before a document inside it can be created.
        tree.mkdirs();
        PhotoModule module = launch(StartCamera.launcherIntent());
        // With this set to "on", the storage setting opens the system document tree picker rather
        // than the file dialog used in the next test.
        module.preferences.edit().putString("pref_saf_key", "on").apply();
        ShadowActivity.IntentForResult picker = chooseStorage(module);
        assertEquals(1003, picker.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // Delivers the picker's answer as a tree URI for the shared folder just created, as the
        // system picker would return it.
        shadowOf(controller.get()).receiveResult(picker.intent, Activity.RESULT_OK, new Intent()
                .setData(DocumentsContract.buildTreeDocumentUri(TreeDocumentsProvider.AUTHORITY,
                        "primary:Pictures/Snap")));

        module.captureButton.performClick();
        idleUntil(() -> savedJpegs().length > 0 && module.cameraState == 0);
        // Written through the provider into the tree's DCIM/Camera, the ".tmp" renamed away.
        File[] saved = new File(tree, "DCIM/Camera").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg"));
        assertEquals((byte) 0xD8, Files.readAllBytes(saved[0].toPath())[1]);
        // The row must name the file inside the tree, not a path under the default folder.
        assertEquals(java.util.Collections.singletonList(saved[0].getPath()),
                rows(module, MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
    }

    @Test
    public void folderChosenInFileDialogReceivesTheNextPicture() throws Exception {
        // The folder is not created here, so the save must create it and its DCIM/Camera below it.
        File folder = new File(Environment.getExternalStorageDirectory(), "Chosen");
        PhotoModule module = launch(StartCamera.launcherIntent());
        ShadowActivity.IntentForResult dialog = chooseStorage(module);
        assertEquals(1002, dialog.requestCode);
        assertEquals(FileDialog.class.getName(), dialog.intent.getComponent().getClassName());
        shadowOf(controller.get()).receiveResult(dialog.intent, Activity.RESULT_OK,
                new Intent().putExtra(FileDialog.RESULT_PATH, folder.getPath()));
        // The result path is stored as the storage setting before any picture is taken.
        assertEquals(folder.getPath(), module.preferences.getString("pref_camera_storage_key", null));

        module.captureButton.performClick();
        idleUntil(() -> savedJpegs().length > 0 && module.cameraState == 0);
        assertEquals(1, new File(folder, "DCIM/Camera").listFiles().length);
    }

    @Test
    public void pictureThatCannotBeWrittenShowsSaveFailed() throws Exception {
        // The storage folder lies below a plain file, so nothing can be written there.
        File blocker = new File(Environment.getExternalStorageDirectory(), "blocker");
        blocker.getParentFile().mkdirs();
        blocker.createNewFile();
        // Written with commit before launch, so the module reads this folder as it starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_camera_storage_key", blocker.getPath()).commit();
        PhotoModule module = launch(StartCamera.launcherIntent());

        module.captureButton.performClick();
        // No file will arrive, so the wait ends on the toast instead.
        idleUntil(() -> module.toast != null && module.cameraState == 0);
        // The message is read from the toast's own view to compare it with the string resource.
        TextView message = module.toast.toastView.findViewById(R.id.message);
        assertEquals(module.activity.getString(R.string.save_failed), message.getText().toString());
        // The row reserved before the shot is removed again.
        assertTrue(rows(module, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).isEmpty());
    }

    @Test
    public void tapFocusesThereAndTheRingShowsSuccess() throws Exception {
        PhotoModule module = launch(StartCamera.launcherIntent());
        Camera camera = (Camera) module.cameraProxy.getPreviewData();
        // The shadow parameters report no focus areas by default; allowing one makes the camera
        // accept an area.
        Shadow.<org.robolectric.shadows.ShadowCamera.ShadowParameters>extract(camera.getParameters())
                .setMaxNumFocusAreas(1);
        // Handing the parameters to the focus manager again makes it read the new area limit;
        // without this the tap would not send an area.
        module.focusManager.setParameters(module.cameraParameters);
        CameraActivity activity = controller.get();
        int[] pos = new int[2];
        // Touch coordinates are relative to the window, so the preview's offset is added to each
        // point.
        module.previewSurface.getLocationInWindow(pos);

        // A down and an up at the same point make a tap. Camera1 focus areas use coordinates
        // centred on zero, so a point left of the preview's centre gives an area whose first value
        // is negative, hence "(-".
        touch(activity, MotionEvent.ACTION_DOWN, pos[0] + 100, pos[1] + 200);
        touch(activity, MotionEvent.ACTION_UP, pos[0] + 100, pos[1] + 200);
        // The focus result arrives asynchronously; polling waits for state 3.
        idleUntil(() -> module.focusManager.mState == 3);

        assertEquals(3, module.focusManager.mState);
        // The area around the tap went to the camera, left of and above the centre.
        String areas = camera.getParameters().get("focus-areas");
        assertNotNull(areas);
        assertTrue(areas, areas.startsWith("(-"));
        // The pie ring's state is read by reflection through pieState.
        assertEquals(2, pieState(module.pieMenu));
        // After the focus time the tap area is dropped.
        shadowOf(android.os.Looper.getMainLooper())
                .idleFor(java.time.Duration.ofMillis(module.focusManager.focusTime));
        assertEquals(0, module.focusManager.mState);
        assertNull(module.focusManager.mFocusAreas);
    }

    @Test
    public void swipeAcrossThePreviewSetsNoFocusArea() throws Exception {
        PhotoModule module = launch(StartCamera.launcherIntent());
        CameraActivity activity = controller.get();
        int[] pos = new int[2];
        module.previewSurface.getLocationInWindow(pos);
        // The finger moves 250 px between down and up, so this is a swipe, not a tap.
        touch(activity, MotionEvent.ACTION_DOWN, pos[0] + 50, pos[1] + 300);
        touch(activity, MotionEvent.ACTION_MOVE, pos[0] + 250, pos[1] + 300);
        touch(activity, MotionEvent.ACTION_UP, pos[0] + 300, pos[1] + 300);
        assertNull(module.focusManager.mFocusAreas);
        assertEquals(0, module.focusManager.mState);
    }

    @Test
    public void shutterDuringTapFocusShootsWhenFocusEnds() throws Exception {
        PhotoModule module = launch(StartCamera.launcherIntent());
        CameraActivity activity = controller.get();
        int[] pos = new int[2];
        module.previewSurface.getLocationInWindow(pos);
        // Right after the tap the focus manager is in state 1: the request is out and the result
        // has not come in.
        touch(activity, MotionEvent.ACTION_DOWN, pos[0] + 300, pos[1] + 300);
        touch(activity, MotionEvent.ACTION_UP, pos[0] + 300, pos[1] + 300);
        assertEquals(1, module.focusManager.mState);

        // The focus result has not come in: the shot waits for it.
        module.captureButton.performClick();
        assertEquals(2, module.focusManager.mState);
        assertTrue(module.focusManager.focusPending);
        // A zero capture time shows that no capture started yet.
        assertEquals(0, module.captureTimeMillis);

        idleUntil(() -> savedJpegs().length > 0 && module.cameraState == 0);
        assertEquals(1, savedJpegs().length);
        // Once focus ends, the queued shot runs and the pending flag is cleared.
        assertFalse(module.focusManager.focusPending);
    }

    @Test
    public void burstSavesEveryFrame() throws Exception {
        PhotoModule module = launch(StartCamera.launcherIntent());
        // The burst count is read when the shutter is pressed, so this value gives three frames
        // from one click.
        module.preferences.edit().putString("pref_camera_burst_key", "3").apply();

        module.captureButton.performClick();
        idleUntil(() -> savedJpegs().length == 3 && module.cameraState == 0);
        assertEquals(3, savedJpegs().length);
        // After the last frame nothing stays queued and the module reports itself idle.
        assertFalse(module.captureQueued);
        assertTrue(module.isIdle());
    }

    @Test
    public void bracketingShootsFromLowestToHighestExposure() throws Exception {
        PhotoModule module = launch(StartCamera.launcherIntent());
        // A narrow range, from -4 to 4, makes the first bracketed exposure easy to predict.
        module.cameraParameters.set("min-exposure-compensation", "-4");
        module.cameraParameters.set("max-exposure-compensation", "4");
        module.preferences.edit().putString("pref_camera_bracketing_key", "3").apply();

        module.captureButton.performClick();
        // One idle is enough to start the first shot: the count is 1 and the exposure is at the
        // minimum, -4.
        shadowOf(Looper.getMainLooper()).idle();
        Camera camera = (Camera) module.cameraProxy.getPreviewData();
        assertEquals(1, module.bracketShotCount);
        assertEquals(-4, camera.getParameters().getExposureCompensation());
        // Waits for all three frames and for bracketing mode to return to 0.
        idleUntil(() -> savedJpegs().length == 3 && module.bracketingMode == 0);
        assertEquals(3, savedJpegs().length);
        // The shots done reset, and the exposure is back at the setting.
        assertEquals(0, module.bracketShotCount);
        assertEquals(0, camera.getParameters().getExposureCompensation());
    }

    @Test
    public void cameraIdIndicatorSwitchesToTheOtherCamera() throws Exception {
        PhotoModule module = launch(StartCamera.launcherIntent());
        assertEquals(0, module.cameraId);

        // Asks for camera 1; the switch reopens the camera, so the test waits for the new preview
        // before checking.
        module.requestCameraSwitch(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(StartCamera.waitForPreview(controller.get()));
        assertEquals(1, module.cameraId);
        assertEquals(1, org.robolectric.shadows.ShadowCamera.getLastOpenedCameraId());
        assertEquals("1", module.preferences.getString("pref_camera_id_key", null));
        // The menu writes this camera's store, where the module reads; camera 0's keeps its own.
        module.preferenceGroup.findPreference("pref_camera_timer_key").setValue("5");
        assertEquals("5", module.preferences.getString("pref_camera_timer_key", null));
        CameraActivity activity = controller.get();
        // Camera 0's store is named after the package with the suffix "_preferences_0"; the new
        // timer value must not appear there.
        assertFalse(activity.getSharedPreferences(activity.getPackageName() + "_preferences_0", 0)
                .contains("pref_camera_timer_key"));
    }

    @Test
    public void manualModeShowsTheSeekBarsThatSetIso() throws Exception {
        PhotoModule module = launch(StartCamera.launcherIntent());
        // A device with manual ISO and shutter: the menu gets both settings.
        module.cameraParameters.set("iso-values", "auto,100,200,400");
        module.cameraParameters.set("iso", "auto");
        module.cameraParameters.set("shutter-values", "auto,2,4");
        module.cameraParameters.set("shutter", "auto");
        module.buildSettingsMenu();
        assertEquals(View.GONE, module.isoSeekBar.getVisibility());

        // Tab 3 is stored as pref_pasm_key "3" and shows the manual seek bars.
        new PasmModeListener(module).onTabSelected(3);
        assertEquals("3", module.preferences.getString("pref_pasm_key", null));
        assertEquals(View.VISIBLE, module.isoSeekBar.getVisibility());
        assertEquals(View.VISIBLE, module.shutterSeekBar.getVisibility());

        // The ISO bar's progress is written straight to the camera as the "iso-pct" parameter:
        // progress 40 gives "40".
        module.isoSeekBar.setProgress(40);
        Camera camera = (Camera) module.cameraProxy.getPreviewData();
        assertEquals("40", camera.getParameters().get("iso-pct"));
        // Moved before the camera's parameters are read: nothing is applied, the settings keep their values.
        module.cameraParameters = null;
        module.isoSeekBar.setProgress(60);
        module.shutterSeekBar.setProgress(60);
        assertEquals("40", camera.getParameters().get("iso-pct"));
    }

    @Test
    public void manualModeOnACameraWithoutIsoShowsNoIsoBar() throws Exception {
        PhotoModule module = launch(StartCamera.launcherIntent());
        // The default shadow parameters list no ISO values, so manual mode shows its controls
        // without an ISO bar.
        new PasmModeListener(module).onTabSelected(3);
        assertEquals(View.VISIBLE, module.manualControls.getVisibility());
        assertEquals(View.GONE, module.isoSeekBar.getVisibility());
    }

    /**
     * Reads the field mState declared on PieMenu by reflection; a rename of that field fails here
     * with NoSuchFieldException.
     */
    private static int pieState(PieMenu pie) throws Exception {
        Field f = PieMenu.class.getDeclaredField("mState");
        f.setAccessible(true);
        return f.getInt(pie);
    }

    @Test
    public void pinchChangesTheZoom() throws Exception {
        PhotoModule module = launch(StartCamera.launcherIntent());
        // Eleven ratios from 100 to 200 match a max-zoom of 10, one ratio for each index from 0 to
        // 10.
        module.cameraParameters.set("zoom-supported", "true");
        module.cameraParameters.set("max-zoom", "10");
        module.cameraParameters.set("zoom-ratios", "100,110,120,130,140,150,160,170,180,190,200");
        module.initializeZoom();
        CameraActivity activity = controller.get();

        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 360;
            // The two fingers start at x 360, y 450 and y 550, 100 px apart.
            coords[i].y = 500 + (i == 0 ? -50 : 50);
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, props,
                coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // The second pointer's index, 1, is shifted into the action, as Android does for a second
        // finger down.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10,
                MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // Each step moves each finger 30 px further out; after 10 steps they are at y 150 and 850,
        // 700 px apart instead of 100, so the pinch spreads and zooms in.
        for (int step = 1; step <= 10; step++) {
            coords[0].y = 450 - step * 30;
            coords[1].y = 550 + step * 30;
            // Moves are 16 ms apart, about one per frame; no ACTION_UP follows, so the gesture
            // stays open when the zoom is checked.
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 + step * 16,
                    MotionEvent.ACTION_MOVE, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(module.zoomIndex > 0);
        Camera camera = (Camera) module.cameraProxy.getPreviewData();
        // The index the module chose must be the one the camera received.
        assertEquals(module.zoomIndex, camera.getParameters().getZoom());
    }

    @Test
    public void selfTimerShootsAfterItsCountdown() throws Exception {
        PhotoModule module = launch(StartCamera.launcherIntent());
        // The timer value is in seconds and is read when the shutter is pressed.
        module.preferences.edit().putString("pref_camera_timer_key", "3").apply();

        module.captureButton.performClick();
        // After 2.5 of the 3 seconds no capture has begun and the countdown shows "1".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(0, module.captureTimeMillis);
        assertEquals(View.VISIBLE, module.countDownView.getVisibility());
        assertEquals("1", module.countDownView.getText().toString());

        // Another 1.5 s passes the 3-second mark, so the shot starts and the countdown view is
        // hidden again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        idleUntil(() -> savedJpegs().length > 0 && module.cameraState == 0);
        assertTrue(module.captureTimeMillis > 0);
        assertEquals(1, savedJpegs().length);
        assertEquals(View.INVISIBLE, module.countDownView.getVisibility());
    }
}
