/*
 * Gives the settings tests a two-camera Camera1 host under Robolectric: shadow camera infos, a
 * camcorder profile and driver-style parameters. build feeds these to CameraSettings and returns
 * the preference group the menus read. camera1 fills a fixed set of supported values, and pairs
 * passed in can override any of them.
 */
package com.solronia.camera;

import android.app.Activity;
import android.hardware.Camera;
import android.media.CamcorderProfile;

import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;

/** A two-camera Camera1 host for the settings tests. */
final class SettingsTestSupport {
    /**
     * Camera i gets facing i, so camera 0 faces back and camera 1 faces front, matching the
     * Camera.CameraInfo constants.
     */
    static Camera.CameraInfo[] addCameras() {
        Camera.CameraInfo[] infos = new Camera.CameraInfo[2];
        for (int i = 0; i < 2; i++) {
            infos[i] = new Camera.CameraInfo();
            infos[i].facing = i;
            ShadowCamera.addCameraInfo(i, infos[i]);
        }
        return infos;
    }

    /**
     * One profile object is registered for HIGH, 1080P and 720P on camera 0, so a lookup of any of
     * these qualities finds it.
     */
    static CamcorderProfile profile() {
        CamcorderProfile p = ShadowCamcorderProfile.createProfile(0, CamcorderProfile.QUALITY_HIGH,
                2, 2, 17000000, 30, 1920, 1080, 3, 96000, 44100, 2);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, p);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_1080P, p);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_720P, p);
        return p;
    }

    /** Camera1 parameters as a driver reports them; pairs of name and value. */
    static ParametersWrapper camera1(String... pairs) {
        // Opens shadow camera 0 on each call to start from its default parameters.
        Camera.Parameters p = Camera.open(0).getParameters();
        p.set("picture-size-values", "4000x3000,1920x1080,3000x3000,320x240");
        p.set("preview-size-values", "1920x1080,1280x720");
        p.set("preview-fps-range-values", "(15000,30000),(30000,30000)");
        p.set("flash-mode-values", "off,auto,on");
        p.set("focus-mode-values", "auto,continuous-picture,macro");
        p.set("whitebalance-values", "auto,daylight");
        p.set("scene-mode-values", "auto");
        p.set("antibanding-values", "auto,50hz");
        p.set("effect-values", "none,mono");
        p.set("effect", "none");
        p.set("max-exposure-compensation", "12");
        p.set("min-exposure-compensation", "-12");
        p.set("exposure-compensation-step", "0.166667");
        p.set("max-num-metering-areas", "1");
        p.set("max-num-focus-areas", "1");
        // Pairs are applied last and so override the values above; an odd number of arguments
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2) p.set(pairs[i], pairs[i + 1]);
        ParametersWrapper w = new ParametersWrapper(null, (byte) 0);
        // The wrapper's field is set directly, so no real camera device backs these parameters.
        w.mParameters = p;
        return w;
    }

    static PreferenceGroup build(Activity activity, CameraParameters params) {
        // the holder keeps the context of the last camera opened, maybe an earlier test's
        CameraHolder.context = activity.getApplicationContext();
        // The cameras and profile are registered again on each call, so each test gets them.
        return new CameraSettings(activity, params, 0, addCameras(), profile()).buildPreferenceGroup();
    }

    private SettingsTestSupport() {
    }
}
