/*
 * Each test launches the camera through StartCamera.launch, which prepares the device, registers
 * the media provider, and waits out the trial countdown and the preview. The test then drives
 * PhotoModule through its buttons and preferences. Results are read from the recorder shadow, the
 * MediaStore row the module inserted, the module's fields or the activity's result. The controller
 * field is shared so tearDown can end the activity whatever a test did. All timing is looper time
 * advanced by idle calls, not wall time.
 */
package com.solronia.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import com.solronia.snap.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;

/** Recording video, and the image and video capture intents, from the program's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi",
        shadows = {JpegCameraShadow.class, VideoRecordingTest.RecorderShadow.class})
public class VideoRecordingTest {
    /** The framework's recorder shadow, keeping also the capture rate and location. */
    @Implements(MediaRecorder.class)
    public static class RecorderShadow extends ShadowMediaRecorder {
        /**
         * Stays 0 unless setCaptureRate is called, which lets a test tell normal recording apart
         * from high-speed or time-lapse recording.
         */
        double captureRate;
        /**
         * Only the latitude is kept; the longitude is dropped.
         */
        float latitude;

        @Implementation
        protected void setCaptureRate(double fps) {
            captureRate = fps;
        }

        @Implementation
        protected void setLocation(float latitude, float longitude) {
            this.latitude = latitude;
        }
    }

    // Stays null when launch fails before returning, which tearDown checks for.
    private ActivityController<CameraActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private PhotoModule launch(Intent intent) throws Exception {
        controller = StartCamera.launch(intent);
        // The module is read from the static accessor after launch has waited for its preview.
        return CameraActivity.getPhotoModule();
    }

    private static Intent intent(String action) {
        // Builds an explicit component with the given action, for the capture intents.
        return new Intent(action).setClassName(RuntimeEnvironment.getApplication(),
                CameraActivity.class.getName());
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Starts a recording through the video shutter. */
    private static RecorderShadow record(PhotoModule module) {
        // The click starts recording without a looper idle, because isRecording is checked right
        // afterwards; isRecording is static on PhotoModule.
        module.videoShutterButton.performClick();
        assertTrue(PhotoModule.isRecording);
        // extract yields a RecorderShadow because the class config registers it for MediaRecorder.
        return Shadow.extract(module.mediaRecorder);
    }

    private static int drawableId(View view) {
        // The view must be an ImageView, and the resource id comes from the shadow of its
        // drawable.
        return shadowOf(((android.widget.ImageView) view).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void videoShutterRecordsWithTheSettingsAndSavesTheClip() throws Exception {
        // Location is granted before launch, because prepareDevice grants only camera, storage and
        // audio.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION);
        PhotoModule module = launch(StartCamera.launcherIntent());
        // Codec "3" and audio source "1" are the framework constants MPEG_4_SP and MIC, and the
        // asserts below expect exactly these values.
        module.preferences.edit().putString("pref_video_bitrate_key", "8000000")
                .putString("pref_camera_video_size_key", "640x480")
                .putString("pref_video_framerate_key", "24")
                .putString("pref_video_codec_key", "3")
                .putString("pref_video_audio_source_key", "1")
                .putString("pref_camera_recordlocation_key", "on").apply();
        module.scheduleSettingsUpdate(4);
        // The fix's latitude of 48.5 is what the recorder must receive; the shadow stores it as a
        // float, hence the tolerance below.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.5);
        fix.setLongitude(9.0);
        shadowOf((LocationManager) module.activity.getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(fix);
        // Runs whatever the settings update and the simulated fix posted, before the shutter is
        // pressed.
        shadowOf(Looper.getMainLooper()).idle();

        RecorderShadow recorder = record(module);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(8000000, recorder.getVideoEncodingBitRate());
        assertEquals(640, recorder.getVideoWidth());
        assertEquals(480, recorder.getVideoHeight());
        assertEquals(24, recorder.getVideoFrameRate());
        assertEquals(MediaRecorder.VideoEncoder.MPEG_4_SP, recorder.getVideoEncoder());
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals(48.5f, recorder.latitude, 0.001f);
        // The rate is zero because this test chooses neither HFR nor time lapse.
        assertEquals(0.0, recorder.captureRate, 0.0);
        assertTrue(recorder.getOutputPath().startsWith(CameraStorage.storageDirectory));
        // The photo button is disabled while recording and enabled again after the stop.
        assertFalse(module.captureButton.isEnabled());
        // Message 13 shows the running time.
        idle(2100);
        // 2.1 s of looper time shows as 00:02; the extra 100 ms keeps the second from landing
        // exactly on the tick.
        assertEquals("00:02", module.hintLabel.getText().toString());

        // Gives the retriever a 640x480 frame for the clip's path, which is the source of the
        // thumbnail checked below.
        ShadowMediaMetadataRetriever.addFrame(recorder.getOutputPath(), -1,
                Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888));
        module.videoShutterButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PhotoModule.isRecording);
        assertNotNull(module.videoUri);
        // The row inserted at the start names the clip and got its duration at the end.
        try (Cursor c = module.mContentResolver.query(module.videoUri,
                new String[] {"_data", "mime_type", "duration"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(recorder.getOutputPath(), c.getString(0));
            assertEquals("video/mp4", c.getString(1));
            // The duration is at least 2000 ms, because 2.1 s of looper time passed between start
            // and stop.
            assertTrue(c.getLong(2) >= 2000);
        }
        assertEquals(View.VISIBLE, module.videoThumbView.getVisibility());
        // The 640-wide frame comes back as a 256-wide thumbnail.
        assertEquals(256, ((android.graphics.drawable.BitmapDrawable) module.videoThumbView
                .getDrawable()).getBitmap().getWidth());
        assertTrue(module.captureButton.isEnabled());
    }

    @Test
    public void pauseTogglesTheRecordingAndItsIcon() throws Exception {
        PhotoModule module = launch(StartCamera.launcherIntent());
        // With pause on, the menu button becomes the pause toggle while recording. It shows the
        // pause icon while running and the record icon while paused.
        module.preferences.edit().putString("pref_video_pause_key", "on").apply();
        record(module);
        assertEquals(R.drawable.ic_video_pause, drawableId(module.menuButton));

        module.menuButton.performClick();
        assertTrue(module.recordingPaused);
        assertEquals(R.drawable.ic_video_record, drawableId(module.menuButton));
        // The running time stands still while paused.
        idle(1100);
        // The label is sampled 1.1 s after pausing, and 3 s more must leave it unchanged.
        String paused = module.hintLabel.getText().toString();
        idle(3000);
        assertEquals(paused, module.hintLabel.getText().toString());

        module.menuButton.performClick();
        assertFalse(module.recordingPaused);
        assertEquals(R.drawable.ic_video_pause, drawableId(module.menuButton));
        idle(2100);
        // After resuming, 2.1 s moves the label past the paused value.
        assertFalse(paused.equals(module.hintLabel.getText().toString()));
    }

    @Test
    public void aClipPausedForTwoSecondsReportsTwoSecondsLessThanItsLength() throws Exception {
        PhotoModule module = launch(StartCamera.launcherIntent());
        module.preferences.edit().putString("pref_video_pause_key", "on").apply();
        record(module);
        // Worked case: 1.5 s recorded and 2 s paused, so the label shows 00:01. The stored
        // duration is 3.5 s - 2 s = 1500 ms, with 50 ms of tolerance.
        idle(1500);
        module.menuButton.performClick();
        idle(2000);
        module.menuButton.performClick();
        assertEquals("00:01", module.hintLabel.getText().toString());
        module.videoShutterButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        try (Cursor c = module.mContentResolver.query(module.videoUri,
                new String[] {"duration"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(1500, c.getLong(0), 50);
        }
    }

    @Test
    public void viewVideoOpensTheLastClipWithItsType() throws Exception {
        PhotoModule module = launch(StartCamera.launcherIntent());
        // Format "1" is the raw OutputFormat constant THREE_GPP, so the clip gets a .3gp name and
        // video/3gpp as its type.
        module.preferences.edit().putString("pref_video_format_key", "1").apply();
        record(module);
        module.videoShutterButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(module.videoPath.endsWith(".3gp"));

        module.videoThumbView.performClick();
        // The thumbnail click starts a VIEW intent on the clip's URI with its MIME type.
        Intent view = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(module.videoUri, view.getData());
        assertEquals("video/3gpp", view.getType());
    }

    @Test
    public void slowMotionRecordsFastAndRetimesTheClip() throws Exception {
        PhotoModule module = launch(StartCamera.launcherIntent());
        // With HFR 120 and speed 4, both the recorder's capture rate and the camera's video-hfr
        // parameter take 120.
        module.preferences.edit().putString("pref_camera_video_hfr_key", "120")
                .putString("pref_video_slowmo_speed_key", "4").apply();
        RecorderShadow recorder = record(module);
        assertEquals(120.0, recorder.captureRate, 0.0);
        assertEquals("120", ((Camera) module.cameraProxy.getPreviewData()).getParameters()
                .get("video-hfr"));
        // The recorder writes no file here: put a clip of 5 s (mvhd, tkhd) at 600/s (mdhd).
        ByteBuffer moov = ByteBuffer.allocate(8 + 108 + 8 + 92 + 8 + 32);
        // Each box is a 4-byte size followed by a 4-byte type, and position() jumps to the next
        // box, leaving unwritten fields zero. The offsets are mvhd at 8, trak at 116, tkhd at 124,
        // mdia at 216 and mdhd at 224.
        moov.putInt(moov.capacity()).put("moov".getBytes());
        // mvhd holds version/flags, creation and modification times, timescale 1000 and duration
        // 5000.
        moov.putInt(108).put("mvhd".getBytes()).putInt(0).putInt(0).putInt(0).putInt(1000)
                .putInt(5000).position(8 + 108);
        moov.putInt(8 + 92 + 8 + 32).put("trak".getBytes());
        // tkhd holds version/flags, two times, track id 1, a reserved word and duration 5000.
        moov.putInt(92).put("tkhd".getBytes()).putInt(0).putInt(0).putInt(0).putInt(1).putInt(0)
                .putInt(5000).position(8 + 108 + 8 + 92);
        moov.putInt(40).put("mdia".getBytes());
        // mdhd holds version/flags, two times and timescale 600.
        moov.putInt(32).put("mdhd".getBytes()).putInt(0).putInt(0).putInt(0).putInt(600);
        // Written to the recorder's output path, which is the file the stop retimes.
        Files.write(new File(recorder.getOutputPath()).toPath(), moov.array());

        module.videoShutterButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ByteBuffer clip = ByteBuffer.wrap(Files.readAllBytes(new File(module.videoPath).toPath()));
        // Speed 4 stretches the movie duration, so the mvhd duration field at 8 + 24 goes from
        // 5000 to 20000.
        assertEquals(20000, clip.getInt(8 + 24));
        // The tkhd duration at 8 + 108 + 8 + 28 is stretched the same way.
        assertEquals(20000, clip.getInt(8 + 108 + 8 + 28));
        // The media timescale, at offset 20 into mdhd, is divided instead: 600 / 4 = 150.
        assertEquals(150, clip.getInt(8 + 108 + 8 + 92 + 8 + 20));
    }

    @Test
    public void timeLapseCapturesAtItsIntervalWithoutSound() throws Exception {
        PhotoModule module = launch(StartCamera.launcherIntent());
        module.preferences.edit()
                .putString("pref_video_time_lapse_frame_interval_key", "2000").apply();
        RecorderShadow recorder = record(module);
        // An interval of 2000 ms gives 1000 / 2000 = 0.5 frames per second, and the audio encoder
        // stays 0.
        assertEquals(0.5, recorder.captureRate, 0.0);
        assertEquals(0, recorder.getAudioEncoder());
    }

    @Test
    public void torchLightsOnlyWhileRecording() throws Exception {
        PhotoModule module = launch(StartCamera.launcherIntent());
        // Torch is added to the supported modes before the preference selects it.
        module.cameraParameters.set("flash-mode-values", "off,auto,on,torch");
        module.preferences.edit().putString("pref_camera_video_flashmode_key", "torch").apply();
        Camera camera = (Camera) module.cameraProxy.getPreviewData();

        record(module);
        assertEquals("torch", camera.getParameters().getFlashMode());
        module.videoShutterButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("off", camera.getParameters().getFlashMode());
    }

    @Test
    public void imageCaptureReturnsTheJpegAfterDone() throws Exception {
        // The caller's output file, passed as a file Uri in EXTRA_OUTPUT.
        File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "capture.jpg");
        PhotoModule module = launch(intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(out)));
        // Image capture hides the video shutter but keeps its space, because it is INVISIBLE
        // rather than GONE.
        assertEquals(View.INVISIBLE, module.videoShutterButton.getVisibility());

        module.captureButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, module.reviewBar.getVisibility());
        // Nothing is saved to the gallery for the caller's picture.
        try (Cursor c = module.mContentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
        // Kept so it can be compared byte for byte with what Done writes to the output file.
        byte[] jpeg = module.jpegData;

        module.reviewDoneButton.performClick();
        CameraActivity activity = controller.get();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        assertArrayEquals(jpeg, Files.readAllBytes(out.toPath()));
    }

    @Test
    public void retakeReturnsNothingAndPreviewsAgain() throws Exception {
        // There is no EXTRA_OUTPUT here. Retake discards the picture, leaves the result at
        // RESULT_CANCELED, keeps the activity open and returns to preview state 0.
        PhotoModule module = launch(intent(MediaStore.ACTION_IMAGE_CAPTURE));
        module.captureButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(module.jpegData);

        module.reviewRetakeButton.performClick();
        CameraActivity activity = controller.get();
        assertEquals(View.GONE, module.reviewBar.getVisibility());
        assertNull(module.jpegData);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertFalse(activity.isFinishing());
        assertEquals(0, module.cameraState);
        assertTrue(module.captureButton.isEnabled());
    }

    @Test
    public void quickCaptureReturnsASmallBitmapAtOnce() throws Exception {
        PhotoModule module = launch(intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra("android.intent.extra.quickCapture", true));
        module.captureButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        CameraActivity activity = controller.get();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        Bitmap small = shadowOf(activity).getResultIntent().getParcelableExtra("data");
        Camera.Size size = ((Camera) module.cameraProxy.getPreviewData()).getParameters()
                .getPictureSize();
        // The returned bitmap is a quarter of the picture width, so a 4000-wide picture gives
        // 1000.
        assertEquals(size.width / 4, small.getWidth());
    }

    @Test
    public void videoCaptureReturnsTheClipUri() throws Exception {
        PhotoModule module = launch(intent(MediaStore.ACTION_VIDEO_CAPTURE));
        // Video capture hides the photo button, the mirror image of image capture.
        assertEquals(View.INVISIBLE, module.captureButton.getVisibility());
        record(module);
        module.videoShutterButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        CameraActivity activity = controller.get();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        assertNotNull(module.videoUri);
        assertEquals(module.videoUri, shadowOf(activity).getResultIntent().getData());
    }
}
