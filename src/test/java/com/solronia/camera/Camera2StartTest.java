/*
 * Drives the camera screen end to end on the Camera2 path under Robolectric. addCamera registers a
 * device's characteristics and stream sizes with the shadowed camera service and turns the
 * preference on. The activity is then launched, and handTexture passes the preview texture to the
 * view's listener. Each test reaches into the module's Camera2Proxy and replaces its capture
 * session with a recording one, so that capture callbacks can be fired by hand in the order the
 * program needs: precapture completion, then capture start, then an image arriving in the reader.
 * Saving and camera switching finish outside a single looper pass, so both tests poll the main
 * looper in a bounded loop before asserting.
 */
package com.solronia.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.media.ImageReader;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import com.solronia.snap.R;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/** The camera screen with pref_camera2_key on: preview on the screen's texture, pictures at the camera's size. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi",
        shadows = {JpegCameraShadow.class, Camera2ProxyTest.QueueImageReader.class})
public class Camera2StartTest {
    /** Registers a Camera2 camera listing the given JPEG and YUV sizes, and turns Camera2 on. */
    private static void addCamera(String id, Size... sizes) {
        // Every registered camera gets the same control keys on top of the shared base
        // characteristics, and only the listed sizes differ between cameras; the shadow lets keys
        // be set on an object the platform otherwise keeps read-only.
        CameraCharacteristics c = Camera2ProxyTest.characteristics();
        ShadowCameraCharacteristics s = shadowOf(c);
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AWB, 0);
        s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[] {new Range<>(15, 30)});
        s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_ANTIBANDING_MODES, new int[] {0, 3});
        s.set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, new int[] {0, 1, 5});
        s.set(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES, new int[] {0});
        s.set(CameraCharacteristics.CONTROL_AVAILABLE_EFFECTS, new int[] {0});
        s.set(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE, true);
        s.set(CameraCharacteristics.CONTROL_AWB_LOCK_AVAILABLE, true);
        s.set(CameraCharacteristics.STATISTICS_INFO_MAX_FACE_COUNT, 5);
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : sizes) {
            // Each size is listed for both formats, so the first size given is offered as both a
            // still and a YUV stream; the tests expect that size back, 1600x1200 for camera "0"
            // and 1280x720 for camera "1".
            map.addOutputSize(0x21, size).addOutputSize(ImageFormat.YUV_420_888, size);
        }
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        // Registration goes through the shadowed system camera service, so the program finds the
        // camera by its id string in the same way it would find a device.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(
                android.hardware.camera2.CameraManager.class)).addCamera(id, c);
        // commit writes the preference synchronously, unlike apply, so the activity launched right
        // after already reads Camera2 as on.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("pref_camera2_key", "on").commit();
    }

    /** Robolectric draws no TextureView: the texture is handed over as the system does. */
    private static TextureView handTexture(CameraActivity activity) {
        TextureView view = activity.findViewById(R.id.preview_texture);
        // A SurfaceTexture with texture name 0 is enough here; the size 720x1280 passed below is
        // the w360dp-h640dp screen at xhdpi's density of 2 (360*2, 640*2).
        view.setSurfaceTexture(new SurfaceTexture(0));
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(view.getSurfaceTexture(), 720, 1280);
        return view;
    }

    @Test
    public void camera2PreviewsOnTheScreenTextureAndSavesAPictureOfTheCameraSize() throws Exception {
        addCamera("0", new Size(1600, 1200), new Size(1280, 720));
        CameraActivity activity = StartCamera.launch(StartCamera.launcherIntent()).get();
        PhotoModule module = CameraActivity.getPhotoModule();
        Camera2Proxy proxy = (Camera2Proxy) module.cameraProxy;
        TextureView view = handTexture(activity);
        assertTrue(view.isShown());
        // assertSame rather than equals: the proxy must preview on the very texture object the
        // view holds.
        assertSame(view.getSurfaceTexture(), proxy.manager.previewTexture);
        assertNotNull(proxy.captureSession);
        // The preview takes the first and largest listed size, 1600x1200, not 1280x720.
        assertEquals(new CameraSize(1600, 1200), proxy.manager.parameters.getPreviewSize());

        // The shutter's precapture completes, the still capture starts and the device fills the
        // program's reader with a JPEG of the reader's size.
        Camera2ProxyTest.RecordingSession session = new Camera2ProxyTest.RecordingSession();
        // The session is swapped only after setup, so the live preview session has already been
        // created and checked; from here each request the shutter issues lands in
        // session.captured, with its callback at the same index in session.callbacks.
        proxy.captureSession = session;
        module.captureButton.performClick();
        // Until request 0 completes, no request 1 exists, and the get(1) on the next line would
        // throw.
        session.callbacks.get(0).onCaptureCompleted(session, session.captured.get(0), Camera2ProxyTest.result());
        session.callbacks.get(1).onCaptureStarted(session, session.captured.get(1), 0, 0);
        ImageReader reader = proxy.captureImageReader;
        // The image's width and height are read from the reader, so the queued JPEG matches
        // whatever size the program chose for stills.
        Camera2ProxyTest.QueueImageReader.images.add(new Camera2ProxyTest.FakeImage(ImageFormat.JPEG,
                reader.getWidth(), reader.getHeight(), new Camera2ProxyTest.FakePlane(
                        JpegCameraShadow.frame(reader.getWidth(), reader.getHeight(), 90, 0, 0), 0, 1)));
        Surface surface = reader.getSurface();
        // Locking and posting a canvas on the reader's surface signals a frame to the reader,
        // after which the queued image is picked up.
        surface.unlockCanvasAndPost(surface.lockCanvas(null));
        File[] saved = null;
        // Polls up to 100 rounds, each idling the main looper 50 ms and sleeping 20 ms of real
        // time, and stops at the first .jpg; if none appears, saved is empty or null and saved[0]
        // below throws instead of asserting.
        for (int i = 0; i < 100 && (saved == null || saved.length == 0); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
            saved = new File(CameraStorage.storageDirectory).listFiles((d, name) -> name.endsWith(".jpg"));
        }
        BitmapFactory.Options size = new BitmapFactory.Options();
        // inJustDecodeBounds fills only outWidth and outHeight from the header; 1600x1200 shows
        // the still was taken at the camera's size rather than at the screen's.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved[0].getPath(), size);
        assertEquals(1600, size.outWidth);
        assertEquals(1200, size.outHeight);
    }

    @Test
    public void thePiesCameraSwitchStartsTheSecondCameraAtItsOwnSizes() throws Exception {
        addCamera("0", new Size(1600, 1200), new Size(1280, 720));
        addCamera("1", new Size(1280, 720), new Size(640, 360));
        CameraActivity activity = StartCamera.launch(StartCamera.launcherIntent()).get();
        PhotoModule module = CameraActivity.getPhotoModule();
        handTexture(activity);
        Camera2Proxy first = (Camera2Proxy) module.cameraProxy;
        // The switch stops the first camera's repeating request, and opening first.sessionReady at
        // that moment lets whatever waits on it go on, which a plain RecordingSession would not
        // do.
        first.captureSession = new Camera2ProxyTest.RecordingSession() {
            @Override public void stopRepeating() {
                first.sessionReady.open();
            }
        };
        new CameraIdSwitchAction(module.settingsMenu).execute();
        // Up to 300 rounds of 50 ms looper time and a 20 ms sleep, until the module reports
        // cameraId 1 and cameraState 0.
        for (int i = 0; i < 300 && (module.cameraId != 1 || module.cameraState != 0); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // module.cameraProxy is read again after the switch; first still names the proxy for
        // camera 0.
        Camera2Proxy proxy = (Camera2Proxy) module.cameraProxy;
        // Camera "1" lists only 1280x720 and 640x360, so 1280x720 for both preview and reader
        // shows the sizes came from the second camera and not from camera "0"'s 1600x1200.
        assertEquals(new CameraSize(1280, 720), proxy.manager.parameters.getPreviewSize());
        assertEquals(1280, proxy.captureImageReader.getWidth());
        assertEquals(720, proxy.captureImageReader.getHeight());
    }
}
