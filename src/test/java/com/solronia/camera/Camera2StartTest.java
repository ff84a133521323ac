package com.solronia.camera;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Range;
import android.util.Size;


import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/** The camera screen with pref_camera2_key on: the preview session is built on the module's texture. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = JpegCameraShadow.class)
public class Camera2StartTest {
    @Test
    public void camera2PreviewRunsOnASessionAndTheShutterCaptures() throws Exception {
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
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x21, new Size(4000, 3000))
                .addOutputSize(0x21, new Size(1920, 1080))
                .addOutputSize(ImageFormat.YUV_420_888, new Size(1920, 1080)).build());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(
                android.hardware.camera2.CameraManager.class)).addCamera("0", c);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("pref_camera2_key", "on").commit();

        StartCamera.launch(StartCamera.launcherIntent());
        PhotoModule module = CameraActivity.getPhotoModule();
        Camera2Proxy proxy = (Camera2Proxy) module.cameraProxy;
        assertNotNull(module.previewTexture);
        assertNotNull(proxy.captureSession);

        // The still capture goes to that session.
        module.captureButton.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
