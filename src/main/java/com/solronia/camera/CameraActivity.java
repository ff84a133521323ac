package com.solronia.camera;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.solronia.camera.ui2.HorizonRenderer;
import com.solronia.camera.ui2.MotionIndicator;
import com.solronia.snap.R;
import com.solronia.snap.app.ActivityState;
import com.solronia.snap.app.StateManager;
import com.solronia.snap.common.BuildFlags;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts one CameraModule at a time: PhotoModule at start, VideoModule after switchToModule. It
 * forwards lifecycle, key, touch and result events to that module and also listens to light,
 * motion and horizon sensors.
 */
public class CameraActivity extends ActivityBase implements SensorEventListener {

    private static boolean sHasNavigationBar = false;
    private static boolean sNavBarChecked = false;
    public static boolean sTranslucentDecor = false;
    // Default value of sTranslucentDecor, restored when the photo mode resumes.
    public static boolean sTranslucentDecorDefault = false;

    public static boolean sIsLandscape = false;
    public static int sNavigationBarHeight = 0;

    private static final int MODE_PREVIEW = 0;
    private static final int MODE_TRANSITION = 1;
    private static final int MODE_MODULE = 2;
    private final boolean sFallbackEnabled = false;
    SensorManager sSensorManager;
    Sensor sAccelerometer;
    Sensor sGyroscope;
    int orientation = OrientationEventListener.ORIENTATION_UNKNOWN;
    int sState = 0;
    public float sLightLevel = 1000, sAccelX, sAccelY, sAccelZ;
    public float sPrevAccelX, sPrevAccelY, sPrevAccelZ;
    public long sTimestamp, sPrevTimestamp;
    private ActivityOrientationListener sOrientationListener;
    private HorizonRenderer sHorizonListener;
    private static boolean sPendingModuleReset;
    private int sCameraMode;
    private float sSmoothedOrientation, sSmoothedTilt;
    private boolean sHorizonEnabled; // Are we using the tilt sensors?

    private FrameLayout sMainContent;
    boolean sIsImageCapture;
    boolean sImageCaptureChecked;
    boolean sIsVideoCapture;
    boolean sVideoCaptureChecked;
    CameraModule sModule;
    private Sensor sLightSensor;
    public boolean sAnimationsEnabled;
    private View sShutterSwitcher;
    ShutterButton sShutterButton;
    ShutterButton sVideoShutterButton;
    private MotionEvent sLastTouchEvent;
    int sOrientationOffset;

    public static CameraActivity sInstance;

    public CameraActivity() {
        super();
    }

    /**
     * A transition still counts as preview.
     */
    private boolean isPreviewMode() {
        return sCameraMode == MODE_PREVIEW || sCameraMode == MODE_TRANSITION;
    }

    public static PhotoModule getPhotoModule() {
        if (sInstance != null && sInstance.sModule instanceof PhotoModule) {
            return (PhotoModule) sInstance.sModule;
        }
        return null;
    }

    /**
     * Height stays 0 unless decor is translucent, navigation bar state is 0 and the content
     * exists. A missing system dimension also leaves 0.
     */
    private void updateNavigationBarHeight() {
        sNavigationBarHeight = 0;
        if (sTranslucentDecor && CameraUtil.getNavigationBarState(this) == 0
                && sMainContent != null) {
            Resources resources = getResources();
            int resourceId = resources.getIdentifier(
                    "navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                sNavigationBarHeight = resources.getDimensionPixelSize(resourceId);
            }
        }
    }

    /**
     * Rebinds the shutter views, so call only after the layout holding them is inflated. The
     * bottom margin lifts the switcher above a translucent navigation bar.
     */
    @SuppressLint("WrongViewCast")
    private void init() {
        sShutterSwitcher = findViewById(R.id.camera_shutter_switcher);
        sShutterButton = (ShutterButton) findViewById(R.id.shutter_button);
        sVideoShutterButton = (ShutterButton) findViewById(R.id.shutter_button_video);

        sNavigationBarHeight = 0;

        // When decor is not translucent, the window flag is left as it is.
        if (sTranslucentDecor) {
            if (CameraUtil.getNavigationBarState(this) == 0 ) {
                updateNavigationBarHeight();
                ((RelativeLayout.LayoutParams)
                        ((RelativeLayout) sShutterSwitcher).getLayoutParams()).bottomMargin
                        = sNavigationBarHeight;
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            }
        }

        sIsLandscape = 2 == CameraUtil.getScreenOrientation(this);
    }

    /**
     * The listener is replaced on every call, but sensors change only when the enabled state
     * flips. Without an accelerometer, sGyroscope is used when present.
     */
    public final void enableHorizonSensor(boolean enable, HorizonRenderer horizonListener) {
        Log.i("CAM_activity", "enableHorizonSensor:" + enable +"," + horizonListener);
        sHorizonListener = horizonListener;
        if (sHorizonEnabled != enable) {
            sHorizonEnabled = enable;

            if (sAccelerometer == null) {
                sAccelerometer = sSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                if (sAccelerometer == null) {
                    sAccelerometer = sGyroscope;
                }
            }
            if (enable) {
                sSensorManager.registerListener(this, sAccelerometer, SensorManager.SENSOR_DELAY_GAME);
            } else {
                // A sensor shared with sGyroscope stays registered for motion tracking.
                // sAccelerometer is cleared so the next enable chooses again.
                if (sGyroscope != sAccelerometer) {
                    sSensorManager.unregisterListener(this, sAccelerometer);
                }
                sAccelerometer = null;
            }
        }
    }

    @Override
    public final boolean isIntentMode() {
        return sCameraMode == MODE_MODULE;
    }

    @Override
    protected final void restoreBase() {
        super.restoreBase();
    }

    @Override
    protected final boolean isModuleIdle() {
        // With no module, the activity counts as idle.
        return (sModule == null) ? true : sModule.isIdle();
    }

    @Override
    public final void onVisibleBase() {
        super.onVisibleBase();
    }

    @Override
    public final void onPauseModule() {
        sModule.onPause();
    }

    @Override
    public final void onIdle() {
    }

    @Override
    public final void onModuleChanged() {
        sModule.onResume();
    }

    /**
     * No-op while input is disabled or already in module mode. Input stays disabled during the
     * switch, so a second call cannot start another.
     */
    public final void switchToModule() {
        if (mInputDisabled || MODE_MODULE == sCameraMode) {
            return;
        }
        mInputDisabled = true;
        boolean isPreviewMode = isPreviewMode();
        boolean useHold = !CameraHolder.hasMultipleTypes() && sCameraMode != MODE_MODULE;
        if (useHold) {
            CameraHolder.getInstance().keep(3000);
        } else {
            CameraHolder.getInstance().keep(0);
        }

        // The old module gets the same pause steps used around onPause, before its views are
        // removed.
        sModule.onPauseBeforeSuper();
        sModule.onPauseAfterSuper();

        sMainContent.removeAllViews();
        sMainContent.clearDisappearingChildren();
        sCameraMode = MODE_MODULE;

        // Module mode never uses translucent decor.
        if (sTranslucentDecor) {
            sTranslucentDecor = false;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        // The reset is deferred: sPendingModuleReset makes the next onCreate set
        // TYPE_MODULE_RESET.
        if (CameraHolder.hasMultipleTypes()) {
            sPendingModuleReset = true;
            CameraHolder.getInstance().setType(CameraHolder.TYPE_MODULE_SWITCH);
        }

        sModule = new VideoModule();

        CameraModule module = sModule;
        module.onViewAttached(this, sMainContent, (isPreviewMode && isPreviewMode()));
        mInputDisabled = false;
        module.onResumeBeforeSuper();
        module.onResumeAfterSuper();
        // The new module missed earlier orientation changes, so it receives the current value
        // here.
        sModule.onOrientationChanged(orientation);
    }

    /**
     * The photo shutter is never shown for a video capture intent. The video shutter appears only
     * in preview mode and never for an image capture intent.
     */
    public final void showShutterButtons() {
        if (!isVideoCaptureIntent()) {
            sShutterButton.clearAnimation();
            sShutterButton.setVisibility(View.VISIBLE);
            if (sAnimationsEnabled) {
                sShutterButton.animate().scaleX(1.2f).scaleY(1.2f).alpha(0.8f).setDuration(133)
                        .setListener(new ShutterAnimListener(this, sShutterButton));
            } else {
                sShutterButton.setAlpha(0.8f);
                sShutterButton.setScaleX(1.0f);
                sShutterButton.setScaleY(1.0f);
            }
        }
        if (sCameraMode == MODE_PREVIEW && !isImageCaptureIntent()) {
            // A ViewPropertyAnimator keeps its listener between animations, so the previous one is
            // dropped before this show.
            sVideoShutterButton.animate().setListener(null);
            sVideoShutterButton.clearAnimation();
            sVideoShutterButton.setVisibility(View.VISIBLE);
            if (sAnimationsEnabled) {
                sVideoShutterButton.animate().scaleX(1.2f).scaleY(1.2f).alpha(0.8f)
                        .setDuration(133)
                        .setListener(new ShutterAnimListener(this, sVideoShutterButton));
            } else {
                sVideoShutterButton.setAlpha(0.8f);
                sVideoShutterButton.setScaleX(1.0f);
                sVideoShutterButton.setScaleY(1.0f);
            }
        }
    }

    /**
     * Without animation both buttons are hidden whatever the capture intent. When animated, an
     * already invisible button is not animated again, and both buttons share one
     * ShutterHideListener.
     */
    public final void hideShutterButtons(boolean animated) {
        animated = animated && sAnimationsEnabled;

        ShutterHideListener listener = new ShutterHideListener(this);
        if (!animated) {
            sShutterButton.setVisibility(View.INVISIBLE);
            sVideoShutterButton.setVisibility(View.INVISIBLE);
        } else {
            if (sShutterButton.getVisibility() != View.INVISIBLE && !isVideoCaptureIntent()) {
                sShutterButton.animate()
                        .scaleX(0.2f).scaleY(0.2f).alpha(0)
                        .setDuration(200)
                        .setListener(listener);
            }
            if (sVideoShutterButton.getVisibility() != View.INVISIBLE && !isImageCaptureIntent()) {
                sVideoShutterButton.animate()
                        .scaleX(0.2f).scaleY(0.2f).alpha(0)
                        .setDuration(200)
                        .setListener(listener);
            }
        }
    }

    public final boolean isInitialized() {
        return initialized;
    }

    /**
     * Sends ACTION_CANCEL for the gesture begun by the last down event, via the activity's own
     * dispatch rather than the switcher and module. Does nothing before the first down.
     */
    public final void cancelTouchEvent() {
        if (sLastTouchEvent != null) {
            MotionEvent cancelEvent = MotionEvent.obtain(sLastTouchEvent);
            cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancelEvent);
        }
    }

    public final CameraController getCameraModule() {
        return (CameraController) cameraController;
    }

    /**
     * Read once from getIntent() and cached for the life of this instance.
     */
    public final boolean isImageCaptureIntent() {
        if (!sImageCaptureChecked) {
            String action = getIntent().getAction();
            sIsImageCapture = (MediaStore.ACTION_IMAGE_CAPTURE.equals(action)
                    || MediaStore.ACTION_IMAGE_CAPTURE_SECURE.equals(action));
            sImageCaptureChecked = true;
        }
        return sIsImageCapture;
    }

    public final boolean isVideoCaptureIntent() {
        if (!sVideoCaptureChecked) {
            String action = getIntent().getAction();
            sIsVideoCapture = MediaStore.ACTION_VIDEO_CAPTURE.equals(action);
            sVideoCaptureChecked = true;
        }
        return sIsVideoCapture;
    }

    /**
     * The shutter switcher gets touches first, and the module sees an event only if the switcher
     * did not consume it. The activity's own dispatch runs only through superDispatchTouchEvent.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // A copy is kept so cancelTouchEvent can build a cancel from the last down event; the
            // framework recycles ev after dispatch.
            if (sLastTouchEvent != null) sLastTouchEvent.recycle();
            sLastTouchEvent = MotionEvent.obtain(ev);
        }
        return sShutterSwitcher.dispatchTouchEvent(ev) || sModule.dispatchTouchEvent(ev);
    }

    @Override
    protected final void onSizeChanged(int width, int height) {
        sModule.onDimensionsChanged(width, height);
    }

    /**
     * These timing getters return -1 whenever the active module is not a PhotoModule.
     */
    public long getAutoFocusTime() {
        if (sModule instanceof PhotoModule) {
            return ((PhotoModule) sModule).timeLapseOffsetA;
        } else {
            return -1;
        }
    }

    public long getCaptureStartTime() {
        if (sModule instanceof PhotoModule) {
            return ((PhotoModule) sModule).captureTimeMillis;
        } else {
            return -1;
        }
    }

    public long getJpegCallbackFinishTime() {
        if (sModule instanceof PhotoModule) {
            return ((PhotoModule) sModule).timeLapseOffsetE;
        } else {
            return -1;
        }
    }

    public long getPictureDisplayedToJpegCallbackTime() {
        if (sModule instanceof PhotoModule) {
            return ((PhotoModule) sModule).timeLapseOffsetD;
        } else {
            return -1;
        }
    }

    public long getShutterLag() {
        if (sModule instanceof PhotoModule) {
            return ((PhotoModule) sModule).timeLapseOffsetB;
        } else {
            return -1;
        }
    }

    public long getShutterToPictureDisplayedTime() {
        if (sModule instanceof PhotoModule) {
            return ((PhotoModule) sModule).timeLapseOffsetC;
        } else {
            return -1;
        }
    }

    public boolean isRecording() {
        return (sModule instanceof PhotoModule) && PhotoModule.isRecording;
    }

    @Override
    protected final void onShutterVisibilityChanged(boolean visible) {
        if (visible) {
            showShutterButtons();
        } else {
            hideShutterButtons(true);
        }
        super.onShutterVisibilityChanged(visible);
        if (sCameraMode != MODE_PREVIEW) {
            super.onVisibleBase();
        }
        if (sModule != null) {
            sModule.setPaused(visible);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    /**
     * Result code -2 reaches the superclass only when the top state is an ActivityState. The
     * module never sees -2, only RESULT_CANCELED.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == -2
                && !(getStateManager().getTopState() instanceof ActivityState)) {
            resultCode = RESULT_CANCELED;
        }
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == -2) {
            resultCode = RESULT_CANCELED;
        }
        sModule.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The module answers first: true when it closed its pie or popup or is busy.
        if (!sModule.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        updateNavigationBarHeight();

        super.onConfigurationChanged(config);
        ViewGroup content = (ViewGroup) findViewById(R.id.content);
        // The shutter switcher is re-inflated so resources for the new configuration apply. init()
        // must follow because the old view references are gone.
        content.removeView(findViewById(R.id.camera_shutter_switcher));
        LayoutInflater inflater = getLayoutInflater();
        inflater.inflate(R.layout.camera_shutter_switcher, content);
        init();
        // The new buttons are shown only once initialized; otherwise they are hidden without
        // animation.
        if (initialized) {
            showShutterButtons();
        } else {
            hideShutterButtons(false);
        }
        if (sModule != null) {
            sModule.onConfigurationChanged(config);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Latest created instance, read by getPhotoModule.
        sInstance = this;

        if (sSensorManager == null) {
            sSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        }

        if (sLightSensor == null) {
            sLightSensor = sSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        }
        // Motion source: the gyroscope, else the accelerometer (see onSensorChanged).
        if (sGyroscope == null) {
            sGyroscope = sSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            if (sGyroscope == null) {
                sGyroscope = sSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            }
        }

        // Check if device has a navigation bar.
        boolean hasNavigationBar;
        // Detection runs once per process and is cached in static fields. Before API 19 no bar is
        // assumed. Otherwise a bar exists when the real screen exceeds the app area, e.g. real
        // 1080x1920 against 1080x1794.
        if (!sNavBarChecked) {
            if (Build.VERSION.SDK_INT < 19) {
                sHasNavigationBar = false;
                sNavBarChecked = true;
            } else {
                WindowManager windowManager = (WindowManager) getSystemService(
                        WINDOW_SERVICE);
                Display d = windowManager.getDefaultDisplay();
                DisplayMetrics realDisplayMetrics = new DisplayMetrics();
                d.getRealMetrics(realDisplayMetrics);
                int realHeight = realDisplayMetrics.heightPixels;
                int realWidth = realDisplayMetrics.widthPixels;
                DisplayMetrics displayMetrics = new DisplayMetrics();
                d.getMetrics(displayMetrics);
                int displayHeight = displayMetrics.heightPixels;
                int displayWidth = displayMetrics.widthPixels;
                sHasNavigationBar = realWidth > displayWidth || realHeight > displayHeight;
                sNavBarChecked = true;
            }
        }
        hasNavigationBar = sHasNavigationBar;

        // Follows the platform's config_enableTranslucentDecor resource when it exists, and is
        // always off for deviceType 3.
        if (hasNavigationBar) {
            int id = getResources().getIdentifier("config_enableTranslucentDecor", "bool",
                    "android");
            if (id != 0) {
                sTranslucentDecor = getResources().getBoolean(id);
            }
            if (DeviceInfo.deviceType == 3) {
                sTranslucentDecor = false;
            }
            // Remember the flag so it can be restored when returning to photo mode.
            sTranslucentDecorDefault = sTranslucentDecor;
        }
        if (BuildFlags.HAS_ROTATION_ANIMATION) {
            Window window = getWindow();
            WindowManager.LayoutParams winParams = window.getAttributes();
            winParams.rotationAnimation = WindowManager.LayoutParams.ROTATION_ANIMATION_CROSSFADE;
            window.setAttributes(winParams);
        }
        if (sTranslucentDecor) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        // init() looks up views in this layout, so it must run after setContentView.
        setContentView(R.layout.camera_main);
        sMainContent = (FrameLayout) findViewById(R.id.main_content);
        init();

        // Completes the reset that switchToModule deferred when the camera holder has several
        // types.
        if (sPendingModuleReset) {
            CameraHolder.getInstance().setType(CameraHolder.TYPE_MODULE_RESET);
            sPendingModuleReset = false;
        }

        // Runtime permissions start
        boolean isPermissionGranted = true;
        // Runtime permissions apply from API 23. Only missing permissions are requested, under
        // request code 1. While any is missing, no module is created here; the activity is then
        // restarted or finished once the user answers.
        if (Build.VERSION.SDK_INT > 22) {
            String[] permissions = new String[] {Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};
            List<String> permissionsToAsk = new ArrayList<>(permissions.length);
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(this, permission)
                        != PackageManager.PERMISSION_GRANTED) {
                    permissionsToAsk.add(permission);
                }
            }
            if (permissionsToAsk.size() != 0) {
                isPermissionGranted = false;
                ActivityCompat.requestPermissions(this, permissionsToAsk
                        .toArray(new String[0]), 1);
            }
        }
        // Runtime permissions end


        if (isPermissionGranted) {
            sModule = new PhotoModule();
            sCameraMode = MODE_PREVIEW;
            sModule.onViewAttached(this, sMainContent, true);
            if (sOrientationListener == null) {
                sOrientationListener = new ActivityOrientationListener(this, this);
            } else {
                sOrientationListener.enable();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return sModule.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return sModule.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        StateManager stack = getStateManager();
        if (!stack.stateStack.isEmpty()) {
            stack.getTopState();
        }
    }

    @Override
    public void onPause() {
        mInputDisabled = true;
        sTranslucentDecor = false;
        if (sOrientationListener != null) {
            sOrientationListener.disable();
        }
        if (sModule != null) {
            sModule.onPauseBeforeSuper();
        }
        super.onPause();
        if (sModule != null) {
            sModule.onPauseAfterSuper();
        }
        // Removes every sensor this activity listens to: light, motion and horizon.
        sSensorManager.unregisterListener(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int grantedAll = 0;
        switch (requestCode) {
            case 1: {
                for (int grantResult : grantResults) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        grantedAll++;
                    }
                }
                // Restarts with the same intent only when every requested permission was granted;
                // any denial closes the activity. An empty result array counts as all granted.
                if (grantResults.length == grantedAll) {
                    // Recreate this activity once all permissions are granted.
                    Intent intent = getIntent();
                    finish();
                    startActivity(intent);
                } else finish();
                break;
            }
        }
    }

    @Override
    public void onResume() {
        mInputDisabled = false;
        // Translucent decor comes back only in preview mode; switchToModule clears it, and so does
        // every onPause.
        if (sCameraMode == MODE_PREVIEW) {
            sTranslucentDecor = sTranslucentDecorDefault;
        }
        // Reapplies the shutter margin and the navigation window flag for the restored setting.
        if (sTranslucentDecor) {
            init();
        }

        if (sOrientationListener != null) {
            sOrientationListener.enable();
        }
        // Module callbacks bracket the superclass call, mirroring onPause.
        if (sModule != null) {
            sModule.onResumeBeforeSuper();
        }
        super.onResume();
        if (sModule != null) {
            sModule.onResumeAfterSuper();
        }
        // Registered on every resume because onPause removes all of this listener's sensors.
        sSensorManager.registerListener(this, sLightSensor, SensorManager.SENSOR_DELAY_NORMAL);
        sSensorManager.registerListener(this, sGyroscope, SensorManager.SENSOR_DELAY_GAME);
        // onPause unregistered every sensor but left sHorizonEnabled set. Flipping it first makes
        // enableHorizonSensor see a change and register again, ending with the flag true.
        if (sHorizonEnabled && sHorizonListener != null) {
            sHorizonEnabled = !sHorizonEnabled;
            enableHorizonSensor(!sHorizonEnabled, sHorizonListener);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // values[0] of a light sensor is the ambient level in lux; sLightLevel holds 1000 until
        // the first reading.
        if (event.sensor == sLightSensor) {
            sLightLevel = event.values[0];
        }
        // Keeps the previous sample and timestamp so consecutive events can be compared for
        // steadiness.
        if (event.sensor == sGyroscope) {
            sPrevAccelX = sAccelX;
            sPrevAccelY = sAccelY;
            sPrevAccelZ = sAccelZ;

            sAccelX = event.values[0];
            sAccelY = event.values[1];
            sAccelZ = event.values[2];

            sPrevTimestamp = sTimestamp;
            sTimestamp = event.timestamp;
            if (sModule instanceof PhotoModule) {
                PhotoModule photoModule = (PhotoModule) sModule;
                float rotX;
                float rotY;
                float rotZ;
                // A gyroscope already reports rotation rates, used here with X and Y exchanged.
                // For any other sensor, the change since the previous sample, divided by 5, stands
                // in for rotation.
                if (sGyroscope.getType() == Sensor.TYPE_GYROSCOPE) {
                    rotY = photoModule.activity.sAccelX;
                    rotX = photoModule.activity.sAccelY;
                    rotZ = photoModule.activity.sAccelZ;
                } else {
                    // Without a gyroscope, estimate rotation from the change between samples.
                    rotX = (photoModule.activity.sAccelX - photoModule.activity.sPrevAccelX) / 5.0F;
                    rotY = (photoModule.activity.sAccelY - photoModule.activity.sPrevAccelY) / 5.0F;
                    rotZ = (photoModule.activity.sAccelZ - photoModule.activity.sPrevAccelZ) / 5.0F;
                }
                // Any non-zero display rotation exchanges X and Y once more.
                if (photoModule.displayRotation != 0) {
                    float swap = rotX;
                    rotX = rotY;
                    rotY = swap;
                }
                // Event timestamps are in nanoseconds. A non-positive interval (repeated or
                // out-of-order timestamp) skips the update, so nothing divides by zero. The first
                // event compares against 0 and so yields one very large interval.
                long interval = photoModule.activity.sTimestamp - photoModule.activity.sPrevTimestamp;
                if (interval > 0L) {
                    // On the non-gyroscope path the factor 5 undoes the division above, leaving
                    // the raw change over gyroScale times the interval.
                    float rateX = rotX * 5.0F / (PhotoModule.gyroScale * interval);
                    float rateY = rotY * 5.0F / (PhotoModule.gyroScale * interval);
                    float rateZ = rotZ * 5.0F / (interval * PhotoModule.gyroScale);
                    float energy = rateX * rateX + rateY * rateY + rateZ * rateZ;
                    // Exponential average with weight 0.1 on the new sample. Once motion stops,
                    // the stored energy shrinks by 0.9 per event, so about 22 quiet events cut it
                    // tenfold.
                    photoModule.motionEnergy = 0.1F * energy + 0.9F * photoModule.motionEnergy;
                    boolean steady;
                    // Steady needs both the current and the averaged energy below 1e-17, so one
                    // quiet sample right after movement is not enough.
                    if (energy < 1e-17F && photoModule.motionEnergy < 1e-17F) {
                        steady = true;
                    } else {
                        steady = false;
                    }
                    if (photoModule.motionIndicator != null) {
                        MotionIndicator indicator = photoModule.motionIndicator;
                        indicator.rateX = Math.round(rateX * 2E09F);
                        indicator.rateY = Math.round(2E09F * rateY);
                        indicator.rateZ = Math.round(2E09F * rateZ);
                        indicator.steady = steady;
                    }
                    // The trigger hears only about changes. onSteady runs only on a change to
                    // steady while the trigger is in state 5.
                    if (steady != photoModule.steady) {
                        photoModule.steady = steady;
                        if (photoModule.captureTrigger != null) {
                            CaptureTrigger trigger = photoModule.captureTrigger;
                            trigger.steady = photoModule.steady;
                            if (trigger.steady && trigger.state == 5) {
                                trigger.onSteady();
                            }
                        }
                    }
                }
            }
        }

        // Works on a copy of the orientation so 270 can be rewritten as -90 here. The horizon
        // listener still receives the unaltered field value, e.g. 270.
        int orientation = this.orientation;
        if (sHorizonEnabled && event.sensor == sAccelerometer) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];

            // Roll angle in degrees from the gravity vector, in -180..180. Tilt compares z with y
            // when held at 0 or 180 degrees, and with x in the landscape orientations.
            float rawOrientation = (float) Math.atan2(x, y) * 180 / (float) Math.PI;
            float rawTilt = (orientation == 0 || orientation == 180)
                    ? (float) Math.atan2(z, y) * 180 / (float) Math.PI
                    : (float) Math.atan2(z, x) * 180 / (float) Math.PI;

            if (orientation == 270)
                orientation = -90;
            // At 180 degrees a raw angle past 90 is unwrapped so the sum stays near zero. For
            // example, raw 170 gives 170 - 360 + 180 = -10 rather than 350.
            rawOrientation = (orientation == 180 && rawOrientation > 90) ? rawOrientation - 360 : rawOrientation;
            rawOrientation += orientation;
            // The offset is added at 90 and subtracted at -90, so one stored value corrects both
            // landscape orientations as mirror images.
            if (orientation == 90) {
                rawOrientation += sOrientationOffset;
            }
            if (orientation == -90) {
                rawOrientation -= sOrientationOffset;
            }

            // Low-pass filter: each sample moves the result 5% of the way. A step change needs
            // about 45 samples to reach 90% (0.95^45 is about 0.10).
            sSmoothedOrientation = sSmoothedOrientation * 0.95f  + rawOrientation * 0.05f;
            sSmoothedTilt = sSmoothedTilt * 0.95f + rawTilt * 0.05f;
            if (sHorizonListener != null) {
                sHorizonListener.setLevel(sSmoothedOrientation, this.orientation, sSmoothedTilt);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (sModule != null) {
            sModule.onStop();
        }
        getStateManager().stopAll();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        if (sModule != null) {
            sModule.onUserInteraction();
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
    }

    public final boolean superDispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }
}
