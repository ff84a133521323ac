/*
 * Runs the camera device layer against JpegCameraShadow. setUp registers a back camera 0 and a
 * front camera 1, points CameraHolder at a live activity's application context, resets its type
 * and clears its keep time. runCamera is the shared job each API path must pass: it round-trips
 * parameters, starts the preview, focuses and decodes the JPEG it gets back. The tests run that
 * job on each path the preferences choose, then check how CameraHolder picks the API, reuses a
 * kept camera and refuses to open when device policy disables the camera.
 */
package com.solronia.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.List;

/**
 * The camera device layer on the device stand-in (JpegCameraShadow): opening, parameters,
 * preview, autofocus and capture on the android.hardware.Camera path and the Samsung SDK path,
 * and CameraHolder's choice of API.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = JpegCameraShadow.class)
public class CameraDeviceTest {
    private Activity activity;

    @Before
    public void setUp() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The field is static, so each test sets it again for its own new activity.
        CameraHolder.context = activity.getApplicationContext();
        CameraHolder.getInstance().setType(CameraHolder.TYPE_MODULE_RESET);
        // keep(0) clears any hold time an earlier test left, so release closes the camera at once.
        CameraHolder.getInstance().keep(0);
    }

    private void setPref(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(key, value).commit();
    }

    /** Sets the picture size, checks it comes back, previews, focuses and takes a JPEG. */
    private void runCamera(CameraManager.CameraProxy proxy) {
        CameraParameters params = proxy.getParameters();
        // 320x240 is checked twice: once after the round trip through setParameters, and again as
        // the size of the decoded JPEG.
        params.setPictureSize(320, 240);
        params.setJpegQuality(80);
        params.setFocusMode("auto");
        proxy.setParameters(params);
        // The parameters are fetched again instead of reusing params, so the asserts test what the
        // camera holds and not the local object.
        CameraParameters back = proxy.getParameters();
        assertEquals(new CameraSize(320, 240), back.getPictureSize());
        assertEquals("auto", back.getFocusMode());

        proxy.setPreviewDisplay(null);
        proxy.startPreview();

        final List<Object> events = new ArrayList<Object>();
        proxy.setAutoFocusCallback(focused -> events.add("focus " + focused));
        // The focus result arrives as a posted callback, so the looper is idled before events is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("focus true", events.get(0));

        // Order is asserted by index: the shutter callback at 1, then the JPEG bytes at 2; the two
        // null arguments ask for no other callbacks.
        proxy.takePicture(() -> events.add("shutter"), null, null, data -> events.add(data));
        assertEquals("shutter", events.get(1));
        byte[] jpeg = (byte[]) events.get(2);
        Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(320, picture.getWidth());
        assertEquals(240, picture.getHeight());
    }

    @Test
    public void camera1OpensBothCamerasAndTakesPictures() throws Exception {
        for (int id = 0; id < 2; id++) {
            CameraManager.CameraProxy proxy = CameraUtil.openCamera(activity, id);
            assertTrue(proxy instanceof Camera1Proxy);
            // The underlying Camera is taken out before release so that its shadow can still be
            // queried after CameraHolder lets go.
            Camera camera = ((Camera1Proxy) proxy).camera;
            runCamera(proxy);
            assertTrue(shadowOf(camera).isPreviewing());
            assertEquals(id, ShadowCamera.getLastOpenedCameraId());
            CameraHolder.getInstance().release();
            // With keep set to 0 in setUp, release closes the camera at once, so the shadow
            // reports it released on the next line.
            assertTrue(shadowOf(camera).isReleased());
        }
        // Two, from the two camera infos setUp added.
        assertEquals(2, CameraHolder.getInstance().numberOfCameras);
    }

    @Test
    public void samsungSdkPathRunsTheSameJobs() throws Exception {
        setPref("pref_seccam_key", "on");
        for (int id = 0; id < 2; id++) {
            CameraManager.CameraProxy proxy = CameraUtil.openCamera(activity, id);
            assertTrue(proxy instanceof SecCameraProxy);
            runCamera(proxy);
            SecCameraManager manager = ((SecCameraProxy) proxy).manager;
            assertTrue(manager.previewRunning);
            CameraHolder.getInstance().release();
            // On this path a release shows up as manager.camera going null.
            assertNull(manager.camera);
        }
        // Setting pref_seccam_key is what turns hasMultipleTypes true; isCamera2 stays false
        // because pref_camera2_key was never set.
        assertTrue(CameraHolder.hasMultipleTypes());
        assertFalse(CameraHolder.isCamera2());
    }

    @Test
    public void holderChoosesTheApiFromTheSettings() {
        // With no preference stored, hasMultipleTypes starts out false.
        assertFalse(CameraHolder.hasMultipleTypes());
        setPref("pref_camera2_key", "on");
        assertTrue(CameraHolder.isCamera2());
        // DNG follows pref_raw_key on its own, not the Camera2 switch.
        assertFalse(CameraHolder.isDngEnabled());
        setPref("pref_raw_key", "on");
        assertTrue(CameraHolder.isDngEnabled());
        // A module switch runs on android.hardware.Camera until the reset.
        CameraHolder.getInstance().setType(CameraHolder.TYPE_MODULE_SWITCH);
        assertFalse(CameraHolder.isCamera2());
        // With pref_camera2_key still on, the switch type yields a Camera1Proxy.
        assertTrue(CameraHolder.getInstance().open(0) instanceof Camera1Proxy);
        CameraHolder.getInstance().release();
        // Back at TYPE_MODULE_RESET, isCamera2 again follows the stored preference.
        CameraHolder.getInstance().setType(CameraHolder.TYPE_MODULE_RESET);
        assertTrue(CameraHolder.isCamera2());
    }

    @Test
    public void keptCameraIsReusedOnlyForTheSameId() {
        CameraHolder holder = CameraHolder.getInstance();
        CameraManager.CameraProxy first = holder.open(0);
        // keep(3000) makes the next release hold the camera, so it stays unreleased and open(0)
        // hands back the same proxy.
        holder.keep(3000);
        holder.release();
        Camera camera = ((Camera1Proxy) first).camera;
        assertFalse(shadowOf(camera).isReleased());
        assertSame(first, holder.open(0));
        holder.release();
        // Opening a different id while camera 0 is held gives a new proxy and releases the held
        // camera.
        CameraManager.CameraProxy other = holder.open(1);
        assertNotSame(first, other);
        assertTrue(shadowOf(camera).isReleased());
        // Closes camera 1 so that nothing stays held after the test.
        holder.keep(0);
        holder.release();
    }

    @Test
    public void openFailsWhenThePolicyDisablesTheCamera() {
        DevicePolicyManager dpm = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(activity, Activity.class);
        shadowOf(dpm).setActiveAdmin(admin);
        dpm.setCameraDisabled(admin, true);
        // The AssertionError thrown inside the try matches neither catch, so an open that succeeds
        // still fails the test.
        try {
            CameraUtil.openCamera(activity, 0);
            throw new AssertionError("opened");
        } catch (CameraDisabledException expected) {
        } catch (CameraConnectException e) {
            // A connect failure is a different outcome and fails the test instead of passing.
            throw new AssertionError(e);
        }
    }
}
