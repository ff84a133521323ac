/*
 * Runs CameraActivity the way a launch would, on a 360x640dp device. prepareDevice registers two
 * cameras, camcorder profiles and granted permissions, then the activity is built and resumed. The
 * main looper is advanced through any trial dialog, and waitForPreview polls until the photo
 * module has an open camera in state 0. The helpers are static and package-visible so other tests
 * can reuse them, and launch bundles them together with a media provider. prepareDevice has to run
 * before the activity is built.
 */
package com.solronia.camera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solronia.snap.data.FakeMediaProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * Start command: runs CameraActivity as a user launches it (launcher intent, permissions
 * granted, a back and a front camera on the device stand-in JpegCameraShadow), lets the trial countdown run, then
 * prints what the screen shows and saves screenshots to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {JpegCameraShadow.class, ShadowYuvImage.class})
public class StartCamera {

    /** Registers a back (id 0) and a front (id 1) camera and grants the three permissions. */
    static void prepareDevice() {
        // CameraInfo is registered per id, 0 for the back camera and 1 for the front, and
        // orientation holds each sensor's rotation in degrees.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        // Every camera device has a high-quality camcorder profile (1080p MPEG-4, H.264/AAC).
        for (int id = 0; id < 2; id++) {
            ShadowCamcorderProfile.addProfile(id, CamcorderProfile.QUALITY_HIGH,
                    ShadowCamcorderProfile.createProfile(0, CamcorderProfile.QUALITY_HIGH,
                            MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                            12000000, 30, 1920, 1080, MediaRecorder.AudioEncoder.AAC, 96000,
                            48000, 2));
        }
        for (int id = 0; id < 2; id++) {
            for (int quality : new int[] {CamcorderProfile.QUALITY_LOW,
                    CamcorderProfile.QUALITY_HIGH, CamcorderProfile.QUALITY_720P}) {
                // LOW gets 480 lines and the other qualities get 720, and the width is height*16/9
                // in integer division, so 480 gives 853 and 720 gives 1280.
                int height = quality == CamcorderProfile.QUALITY_LOW ? 480 : 720;
                // QUALITY_HIGH is among these, so it is registered again for each id after the
                // 1080p profile above.
                ShadowCamcorderProfile.addProfile(id, quality, ShadowCamcorderProfile
                        .createProfile(30, quality, MediaRecorder.OutputFormat.MPEG_4,
                                MediaRecorder.VideoEncoder.H264, 12000000, 30,
                                height * 16 / 9, height, MediaRecorder.AudioEncoder.AAC,
                                96000, 48000, 2));
            }
        }
        Application app = RuntimeEnvironment.getApplication();
        // A static that would otherwise still hold the previous test's application.
        CameraHolder.context = app;
        // These grants apply to the whole application, and location is left out, so a test that
        // needs location grants it itself.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
    }

    /** The intent a launcher sends. */
    static Intent launcherIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // The class name makes the intent explicit, and the action and category only mirror what a
        // launcher sends.
        intent.setClassName(RuntimeEnvironment.getApplication(), CameraActivity.class.getName());
        return intent;
    }

    /** Runs the main looper (and the camera threads posting to it) until the preview is up. */
    static boolean waitForPreview(CameraActivity activity) throws InterruptedException {
        // This allows at most 200 rounds of 20 ms, about 4 s of wall time. The sleep gives the
        // camera threads real time to post their results, which the next idle then runs.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            PhotoModule module = CameraActivity.getPhotoModule();
            // The module is static and stays null until it is created, and readiness needs both a
            // camera proxy and cameraState 0.
            if (module != null && module.cameraProxy != null && module.cameraState == 0) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /**
     * Launches the camera with a MediaStore, lets the trial countdown run and waits for the preview.
     */
    static ActivityController<CameraActivity> launch(Intent intent) throws InterruptedException {
        prepareDevice();
        // The provider is registered under the MediaStore authority, so the activity's media
        // queries and inserts go to FakeMediaProvider.
        Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
        ActivityController<CameraActivity> controller =
                Robolectric.buildActivity(CameraActivity.class, intent).setup();
        // Eleven seconds covers the trial countdown, which start steps through in at most ten
        // one-second steps plus one more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(waitForPreview(controller.get()));
        return controller;
    }

    @Test
    public void start() throws Exception {
        // Unlike launch, this test registers no media provider.
        prepareDevice();
        ActivityController<CameraActivity> controller =
                Robolectric.buildActivity(CameraActivity.class, launcherIntent()).setup();
        CameraActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();

        // This is null when no dialog has been shown; the countdown is then skipped and the
        // preview wait follows at once.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Licence: refused by the licence server; trial dialog shown.");
            // The loop takes at most ten one-second steps, leaves early once the dialog closes,
            // and prints the current message at each step.
            for (int s = 0; s < 10 && dialog.isShowing(); s++) {
                System.out.println("  dialog: " + message(dialog).replace('\n', ' '));
                // A single screenshot is taken on the second step, after one second of countdown.
                if (s == 1) {
                    save(dialog.getWindow().getDecorView(), "start-camera-trial.png");
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            System.out.println("Trial countdown over; dialog showing: " + dialog.isShowing());
        }

        // The preview is not asserted here: a missing preview still prints the screen and saves a
        // screenshot.
        boolean ready = waitForPreview(activity);
        System.out.println("Camera preview ready: " + ready
                + " (camera " + ShadowCamera.getLastOpenedCameraId() + " opened)");
        View decor = activity.getWindow().getDecorView();
        System.out.println("Screen:");
        describe(decor, "  ");
        save(decor, "start-camera.png");
        // Takes the activity through the rest of its lifecycle.
        controller.pause().stop().destroy();
    }

    // Returns an empty string when the dialog has no message view.
    private static String message(AlertDialog dialog) {
        TextView text = dialog.findViewById(android.R.id.message);
        return text == null ? "" : String.valueOf(text.getText());
    }

    /** Prints the visible views, one a line, indented by depth. */
    static void describe(View view, String indent) {
        // Invisible and gone views are left out together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException e) {
                line.append(" #").append(view.getId());
            }
        }
        // Left and top are relative to the parent view.
        line.append(" ").append(view.getWidth()).append('x').append(view.getHeight())
                .append(" at ").append(view.getLeft()).append(',').append(view.getTop());
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), indent + "  ");
            }
        }
    }

    /** Draws the view into a bitmap and writes it as target/NAME. */
    static void save(View view, String name) throws IOException {
        // A view that has not been laid out has zero size, which createBitmap would reject, so
        // nothing is written for it.
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and mkdirs creates target on first use.
        File file = new File("target", name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
