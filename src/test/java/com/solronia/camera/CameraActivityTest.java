/*
 * Exercises CameraActivity's start-up paths under Robolectric: the normal launch that shows the
 * photo module, the licence trial dialog and its countdown, the permission request with its two
 * outcomes, the low-storage hint and the exit broadcast. launch runs the activity's full setup and
 * then drains the main looper. Tests that need a working camera call StartCamera.prepareDevice
 * first; the two permission tests skip that call, and in those tests the activity asks for
 * permissions instead of creating a module. tearDown walks the controller back through pause, stop
 * and destroy after each test.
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
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solronia.snap.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
    /**
     * Set by launch and read by tearDown; it stays null in a test that never launches, and
     * tearDown then does nothing.
     */
    private ActivityController<CameraActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private CameraActivity launch() {
        controller = Robolectric.buildActivity(CameraActivity.class, StartCamera.launcherIntent())
                .setup();
        // Idling runs whatever the activity posted during setup before the test looks at it.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static String dialogMessage() {
        // Reads the current text of the latest dialog's message view, so a message changed after
        // the dialog was shown, such as the countdown, is seen; the cast assumes the latest dialog
        // is an AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return String.valueOf(((TextView) dialog.findViewById(android.R.id.message)).getText());
    }

    @Test
    public void launchShowsCameraScreen() throws Exception {
        StartCamera.prepareDevice();
        CameraActivity activity = launch();
        // 11 seconds of looper time outlasts the trial countdown, which the licence test below
        // shows is over by 10.5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));

        assertTrue(StartCamera.waitForPreview(activity));
        assertTrue(activity.sModule instanceof PhotoModule);
        ViewGroup content = activity.findViewById(R.id.main_content);
        assertTrue(content.getChildCount() > 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.shutter_button).getVisibility());
        assertTrue(activity.isCameraReady());
        // The preview holder is the delegate's, under both names the module reads.
        assertTrue(activity.previewView instanceof CameraStateHolder);
        assertTrue(activity.cameraScreen == activity.previewView);
    }

    @Test
    public void licenceRefusalCountsDownThenCameraWorks() {
        StartCamera.prepareDevice();
        CameraActivity activity = launch();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertTrue(activity.trialActive);
        assertFalse(activity.isCameraReady());
        String body = activity.getString(R.string.trial_dialog_body);
        String wait = activity.getString(R.string.please_wait);
        // The count drops by one per second: ":8" after 1.5 s and ":5" after 4.5 s, so it started
        // at 9 and runs out well before the 10.5 s reached below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // The message is the body, a blank line, then the wait label and the remaining seconds
        // after a colon with no space.
        assertEquals(body + "\n\n" + wait + ":8", dialogMessage());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(body + "\n\n" + wait + ":5", dialogMessage());

        // Six more seconds puts the clock at 10.5 s, past the countdown: the dialog is closed,
        // trialActive is cleared and the camera reports ready.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse(dialog.isShowing());
        assertFalse(activity.trialActive);
        assertTrue(activity.isCameraReady());
        // The shutter row was rebuilt and shown again.
        assertEquals(View.VISIBLE, activity.sShutterButton.getVisibility());
        assertTrue(activity.sShutterButton == activity.findViewById(R.id.shutter_button));
    }

    @Test
    public void onlyNotLicensedShowsTheTrialOnce() {
        StartCamera.prepareDevice();
        CameraActivity activity = launch();
        AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();

        // A second refusal while the trial runs starts no second trial.
        new LicenseCallback(activity).B(561);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(first == ShadowDialog.getLatestDialog());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertFalse(activity.trialActive);
        // Retry (291) and application errors only log.
        new LicenseCallback(activity).B(291);
        new LicenseCallback(activity).C(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.trialActive);
        // The identity check against first is enough here, because any newly shown dialog would
        // become the latest one.
        assertTrue(first == ShadowDialog.getLatestDialog());
    }

    @Test
    public void missingPermissionsAreAskedAndADenialFinishes() {
        CameraActivity activity = launch();

        // Without prepareDevice, permissions are missing and no module is created.
        assertNull(activity.sModule);
        ShadowActivity.PermissionsRequest request =
                shadowOf(activity).getLastRequestedPermission();
        // The same code 1 is passed back to onRequestPermissionsResult below.
        assertEquals(1, request.requestCode);
        String[] asked = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO};
        // assertArrayEquals checks the exact order camera, storage, audio; the result arrays below
        // follow that order index by index.
        assertArrayEquals(asked, request.requestedPermissions);
        // Without a module the licence answer starts no trial, which would end the process
        // while the permission dialog pauses the activity.
        assertFalse(activity.trialActive);
        // The permission request shows up in the shadow as a started activity; taking it here
        // means the null check after the denial sees only what the activity itself starts.
        shadowOf(activity).getNextStartedActivity(); // the system's permission dialog

        // A single denial, storage at index 1, is enough: the activity finishes and starts
        // nothing, so it does not relaunch itself.
        activity.onRequestPermissionsResult(1, asked, new int[] {
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_GRANTED});
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void allPermissionsGrantedRestartsWithTheSameIntent() {
        CameraActivity activity = launch();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        shadowOf(activity).getNextStartedActivity(); // the system's permission dialog

        activity.onRequestPermissionsResult(1, asked, new int[] {
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED});
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        // filterEquals compares action, data, type, class, package and categories but not extras,
        // so the restart is the same launcher intent.
        assertTrue(restart.filterEquals(activity.getIntent()));
    }

    @Test
    public void storageHintShowsOnlyWhileStorageIsLow() {
        StartCamera.prepareDevice();
        CameraActivity activity = launch();

        // registerStats takes the block count, free blocks and available blocks: 100 of 100000
        // available gives the low-storage hint, while 90000 later does not.
        ShadowStatFs.registerStats(CameraStorage.storageDirectory, 100000, 100, 100);
        activity.refreshStorageHint();
        // The looper is idled before storageHint is read so that any work the refresh posted has
        // run.
        shadowOf(Looper.getMainLooper()).idle();
        TextView hint = (TextView) activity.storageHint.currentView;
        assertEquals(activity.getString(R.string.storage_low), hint.getText().toString());
        assertTrue(hint.isAttachedToWindow());

        ShadowStatFs.registerStats(CameraStorage.storageDirectory, 100000, 90000, 90000);
        activity.refreshStorageHint();
        shadowOf(Looper.getMainLooper()).idle();
        // Both the field and the window lose the hint: storageHint becomes null and the earlier
        // TextView is no longer attached.
        assertNull(activity.storageHint);
        assertFalse(hint.isAttachedToWindow());
    }

    @Test
    public void exitBroadcastFinishesTheCamera() {
        StartCamera.prepareDevice();
        CameraActivity activity = launch();

        // setPackage limits the broadcast to the app's own package; idling the looper lets the
        // registered receiver run before isFinishing is read.
        activity.sendBroadcast(new Intent(ActivityBase.ACTION_EXIT)
                .setPackage(activity.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
