/*
 * Checks that the camera-button broadcast launches the camera screen only when a camera opens.
 * With a prepared device, the receiver starts CameraActivity as a new launcher task; with
 * BusyCamera making Camera.open throw, it starts nothing.
 */
package com.solronia.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class CameraButtonIntentReceiverTest {

    /** A device whose camera is held by another app: open throws. */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        /**
         * Replacing the static open in the shadow makes every open fail, whatever the id.
         */
        @Implementation
        protected static Camera open(int cameraId) {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Test
    public void cameraButtonStartsTheCamera() {
        StartCamera.prepareDevice();
        Application app = RuntimeEnvironment.getApplication();

        new CameraButtonIntentReceiver().onReceive(app, new Intent(Intent.ACTION_CAMERA_BUTTON));

        // The receiver is called directly with the application context, so the started activity is
        // read from the application's shadow.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, started.getAction());
        assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER));
        // assertEquals on getFlags requires exactly these two flags and no others.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP,
                started.getFlags());
        // keep(0) removes any hold time, so release closes the camera the receiver opened and the
        // next test starts with none held.
        CameraHolder.getInstance().keep(0);
        CameraHolder.getInstance().release();
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void cameraThatDoesNotOpenIsIgnored() {
        StartCamera.prepareDevice();
        Application app = RuntimeEnvironment.getApplication();

        new CameraButtonIntentReceiver().onReceive(app, new Intent(Intent.ACTION_CAMERA_BUTTON));

        // No exception reaches the test: the failed open ends inside the receiver, with no
        // activity started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
