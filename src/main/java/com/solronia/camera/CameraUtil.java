/*
 * Static helpers for the camera modules. openCamera checks device policy, applies device quirks
 * and sets CameraHolder.context, all before CameraHolder opens the camera. The other helpers cover
 * display and layout orientation, smoothing of sensor orientation, and parameter support through
 * driver keys and supported lists. Also here: area geometry, the error dialog, the launcher alias,
 * picture names and media broadcasts. The only mutable state is the file namer, which
 * createJpegName creates lazily under the class lock.
 */
package com.solronia.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.view.Surface;
import android.view.View;

import java.util.List;

/**
 * Camera helpers: opening through CameraHolder, parameter checks, screen and geometry helpers,
 * picture names and broadcasts.
 */
public final class CameraUtil {
    /**
     * An orientation has to pass a 90-degree boundary by this much before it is taken.
     */
    private static final int ORIENTATION_HYSTERESIS = 5;
    private static final String ALT_LAUNCHER = "com.solronia.camera.CameraLauncherAlt";
    private static TimestampFormat sImageFileNamer;

    private CameraUtil() {
    }

    /**
     * Opens the camera through CameraHolder, which picks the API from the settings.
     */
    public static CameraManager.CameraProxy openCamera(Activity activity, int cameraId)
            throws CameraConnectException, CameraDisabledException {
        // Device policy is checked first, so no open is attempted when an admin has disabled the
        // camera; a null manager skips the check.
        DevicePolicyManager dpm = (DevicePolicyManager) activity.getSystemService(
                Context.DEVICE_POLICY_SERVICE);
        if (dpm != null && dpm.getCameraDisabled(null)) {
            throw new CameraDisabledException();
        }
        // The quirk flags are read once the camera is open (CameraSettings, the Samsung path).
        DeviceQuirks.applyDeviceQuirks(activity);
        // The application context is stored rather than the activity, so the static field does not
        // hold the activity.
        CameraHolder.context = activity.getApplicationContext();
        CameraManager.CameraProxy proxy = CameraHolder.getInstance().open(cameraId);
        // CameraHolder returning no proxy is reported as CameraConnectException.
        if (proxy == null) {
            throw new CameraConnectException();
        }
        return proxy;
    }

    /**
     * The display rotation in degrees.
     */
    public static int getDisplayRotation(Activity activity) {
        // Any other value, including ROTATION_0, gives 0.
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
        case Surface.ROTATION_90:
            return 90;
        case Surface.ROTATION_180:
            return 180;
        case Surface.ROTATION_270:
            return 270;
        default:
            return 0;
        }
    }

    /**
     * 0 when the layout is portrait, 90 when it is landscape.
     */
    public static int getLayoutOrientation(Context context) {
        return getScreenOrientation(context) == Configuration.ORIENTATION_LANDSCAPE ? 90 : 0;
    }

    /**
     * Configuration.ORIENTATION_PORTRAIT (1) or ORIENTATION_LANDSCAPE (2), from the screen size.
     */
    public static int getScreenOrientation(Context context) {
        Configuration config = context.getResources().getConfiguration();
        // Only an undefined orientation is worked out from the dp sizes; equal width and height
        // count as portrait.
        if (config.orientation != Configuration.ORIENTATION_UNDEFINED) {
            return config.orientation;
        }
        return config.screenWidthDp > config.screenHeightDp
                ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * 0 when the device shows an on-screen navigation bar, 1 when it has none.
     */
    public static int getNavigationBarState(Context context) {
        Resources res = context.getResources();
        // Looks up the framework's config_showNavigationBar bool by name; a missing resource (id
        // 0) or false gives 1.
        int id = res.getIdentifier("config_showNavigationBar", "bool", "android");
        return id > 0 && res.getBoolean(id) ? 0 : 1;
    }

    /**
     * Rounds a sensor orientation to a multiple of 90, keeping the last one until the new
     * orientation is past the boundary by the hysteresis. A last value of -1 means none yet.
     */
    public static int smoothOrientation(int orientation, int orientationHistory) {
        boolean changeOrientation;
        if (orientationHistory == -1) {
            changeOrientation = true;
        } else {
            // The distance wraps around the circle, so 350 against 0 is 10, not 350. A change
            // needs at least 50 degrees from the last value: with last 90, 139 stays 90 while 140
            // switches.
            int dist = Math.abs(orientation - orientationHistory);
            dist = Math.min(dist, 360 - dist);
            changeOrientation = dist >= 45 + ORIENTATION_HYSTERESIS;
        }
        if (changeOrientation) {
            // Rounds to the nearest multiple of 90 and wraps 360 to 0: 44 gives 0, 45 gives 90,
            // 140 gives 180, 330 gives 360 % 360 = 0.
            return ((orientation + 45) / 90 * 90) % 360;
        }
        return orientationHistory;
    }

    public static boolean isSupported(String value, List supported) {
        // A null list counts as unsupported.
        return supported != null && supported.indexOf(value) >= 0;
    }

    /**
     * Clamps x into 0..max.
     */
    public static int clamp(int x, int max) {
        if (x > max) {
            return max;
        }
        return x < 0 ? 0 : x;
    }

    public static int dpToPixel(int dp) {
        // Uses the system display density rather than a context's; at density 2.0, 24 dp gives 48
        // px.
        return Math.round(Resources.getSystem().getDisplayMetrics().density * dp);
    }

    public static void rectFToRect(RectF rectF, Rect rect) {
        rect.left = Math.round(rectF.left);
        rect.top = Math.round(rectF.top);
        rect.right = Math.round(rectF.right);
        rect.bottom = Math.round(rectF.bottom);
    }

    /**
     * Maps the camera driver's area space (-1000..1000 on both axes) to view coordinates.
     */
    public static void prepareMatrix(Matrix matrix, boolean mirror, int displayOrientation,
            int viewWidth, int viewHeight) {
        // The order matters: mirror, then rotate by the display orientation, then scale the
        // 2000-unit span to the view, then move the origin to its centre. With no mirror or
        // rotation on a 1000x800 view, driver point (1000,1000) scales to (500,400) and lands at
        // (1000,800).
        matrix.setScale(mirror ? -1 : 1, 1);
        matrix.postRotate(displayOrientation);
        matrix.postScale(viewWidth / 2000f, viewHeight / 2000f);
        matrix.postTranslate(viewWidth / 2f, viewHeight / 2f);
    }

    public static boolean isFocusAreaSupported(CameraParameters params) {
        return params.getMaxNumFocusAreas() > 0
                && isSupported("auto", params.getSupportedFocusModes());
    }

    public static boolean isMeteringAreaSupported(CameraParameters params) {
        return params.getMaxNumMeteringAreas() > 0;
    }

    public static boolean isAutoExposureLockSupported(CameraParameters params) {
        // The driver reports the flag as the string "true"; any other value or a missing key gives
        // false.
        return "true".equals(params.get("auto-exposure-lock-supported"));
    }

    /**
     * A driver that reports the lock state without saying it is supported.
     */
    public static boolean isVendorAeLockSupported(CameraParameters params) {
        return params.get("auto-exposure-lock") != null;
    }

    public static boolean isVideoSnapshotSupported(CameraParameters params) {
        return "true".equals(params.get("video-snapshot-supported"));
    }

    /**
     * Shows the message; its button (or back) closes the activity.
     */
    public static void showErrorMessage(final Activity activity, int msgId) {
        // The dialog is built not cancelable, so it stays until the button runs finish on the
        // activity.
        DialogInterface.OnClickListener finish = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }
        };
        new AlertDialog.Builder(activity)
                .setCancelable(false)
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(msgId)
                .setNeutralButton(android.R.string.ok, finish)
                .show();
    }

    public static void hideView(View view) {
        // A null view is ignored, so callers can pass optional views directly.
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * With pref_altname_key on, the launcher shows the app under its alternate name.
     */
    public static void updateAppName(Application app) {
        // Any value but "on", including a missing key, disables the alternate launcher component.
        boolean alt = "on".equals(ModuleSettings.getSharedPreferences(app)
                .getString("pref_altname_key", "off"));
        // DONT_KILL_APP keeps the running process alive while the component state changes.
        app.getPackageManager().setComponentEnabledSetting(new ComponentName(app, ALT_LAUNCHER),
                alt ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * The picture title for a capture time, unique even for several shots in one second.
     */
    public static synchronized String createJpegName(long dateTaken) {
        // Created on first use; the method is synchronized, so creation and the name sequence stay
        // consistent across threads.
        if (sImageFileNamer == null) {
            sImageFileNamer = new TimestampFormat("'IMG'_yyyyMMdd_HHmmss");
        }
        return sImageFileNamer.generateName(dateTaken);
    }

    public static void broadcastNewPicture(Context context, Uri uri) {
        // Sent under both the platform action and the com.android.camera action, so receivers
        // listening for either are told.
        context.sendBroadcast(new Intent("android.hardware.action.NEW_PICTURE", uri));
        context.sendBroadcast(new Intent("com.android.camera.NEW_PICTURE", uri));
    }

    /**
     * Asks the media scanner to pick up a saved file.
     */
    public static void broadcastFile(Context context, Uri uri) {
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
    }
}
