/*
 * Drives one camera for stills and video. onViewAttached builds the views and helpers, and
 * onResume starts a CameraOpenThread whose stages (updateCameraCapabilities,
 * initializeFocusManager, applyParameters, startPreview) hand over to the UI thread through
 * numbered messages on mHandler. A shot runs from onShutterButtonClick through the timer and
 * steady checks to startCapture, focusThenCapture and capture, whose callbacks end in
 * onCaptureDone; HDR, bracketing and burst sequences re-enter onShutterButtonClick for each
 * further frame. cameraState and isPaused are the gates every entry checks, and settings reach the
 * camera only through applyParameters, batched by scheduleSettingsUpdate.
 */
package com.solronia.camera;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solronia.camera.ui2.AreaListener;
import com.solronia.camera.ui2.CountDownView;
import com.solronia.camera.ui2.FaceView;
import com.solronia.camera.ui2.FocusAreaView;
import com.solronia.camera.ui2.GridRenderer;
import com.solronia.camera.ui2.HorizonRenderer;
import com.solronia.camera.ui2.MotionIndicator;
import com.solronia.camera.ui2.PasmView;
import com.solronia.camera.ui2.PieMenu;
import com.solronia.camera.ui2.RenderOverlay;
import com.solronia.camera.ui2.RevealPopup;
import com.solronia.camera.ui2.RotateImageView;
import com.solronia.camera.ui2.RotateToast;
import com.solronia.camera.ui2.ZoomRingView;
import com.solronia.snap.R;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The photo module: opens the camera off the UI thread, runs the preview, takes and saves
 * pictures (single, HDR, bracketing, burst, timer, steady shot), records video and serves the
 * image and video capture intents. cameraState: 0 idle, 1 preview stopped, 2 focusing,
 * 3 snapshot, 4 switching camera.
 */
public class PhotoModule implements CameraModule, FocusListener, ErrorListener, CameraStateListener,
        SurfaceHolder.Callback, AreaListener, View.OnTouchListener, View.OnClickListener,
        View.OnLayoutChangeListener, BasePreferenceMenu.Listener {

    private static final String TAG = "CAM_PhotoModule";

    // ---- static state -------------------------------------------------------------------------
    static boolean isRecording;
    /** Divisor of the gyroscope rate in the steadiness test. */
    static float gyroScale = 1f;
    /**
     * While set, applyPreferenceValues reads the video flash key instead of the photo one.
     */
    static boolean videoMode;
    /**
     * Recomputed from pref_raw_key in refreshCameraMode and applyPreferenceValues, and always
     * false under Camera2.
     */
    static boolean rawCaptureEnabled;
    static boolean legacyFallback;
    /**
     * HdrService passes this mode to nativeHDR.
     */
    static int hdrMode;
    static boolean sNeedsReset;

    // ---- core ---------------------------------------------------------------------------------
    CameraActivity activity;
    /**
     * Created in onViewAttached as a PhotoModuleHandler, through whose numbered messages the
     * module talks to itself. onPause removes messages 1 to 32 except 28, so anything a later
     * message depends on has to be posted again after resume.
     */
    Handler mHandler;
    /**
     * The split settings. Per-camera keys go to cameraId's store, so resetModuleSettings must run
     * whenever cameraId changes, as onViewAttached and switchCamera do.
     */
    ModuleSettings preferences;
    PreferenceGroup preferenceGroup;
    PhotoSettingsMenu settingsMenu;
    ContentResolver mContentResolver;
    int cameraId;
    /**
     * -1 when no switch is waiting. requestCameraSwitch sets it and switchCamera consumes it, so
     * two requests made before message 7 runs leave only the last id.
     */
    int pendingCameraId = -1;
    CameraManager.CameraProxy cameraProxy;
    CameraParameters cameraParameters;
    /**
     * Opened as the last step of onViewAttached, so a thread blocking on it finds every view and
     * helper field already set.
     */
    ConditionVariable viewsAttached = new ConditionVariable();
    FocusManager focusManager;
    /**
     * Starts at 1 (preview stopped). startPreview and onPreviewReady move it to 0, onFocusStarted
     * to 2, capture to 3 and switchCamera to 4.
     */
    int cameraState = 1;
    /**
     * True until resume. Callbacks arriving from camera threads check it and drop their work once
     * onPause has set it.
     */
    boolean isPaused = true;
    /**
     * Non-null while a camera open is running; onResume starts a new open only when both this and
     * cameraProxy are null.
     */
    CameraOpenThread openThread;
    SurfaceHolder surfaceHolder;
    View previewSurface;
    SurfaceTexture previewTexture;
    View rootView;
    /**
     * The display rotation in degrees, which computeDisplayOrientation combines with the sensor
     * orientation. onConfigurationChanged sets it to -1 until message 5 recomputes it.
     */
    int displayRotation;
    int displayOrientation;
    /**
     * (device orientation + display rotation) % 360, the angle the rotating controls turn by.
     * onOrientationChanged pushes it to the views only when it changes.
     */
    int compensationAngle;
    /**
     * -1 until the orientation listener first reports; getJpegRotation then treats the device as
     * upright.
     */
    int orientation = -1;
    long previewStartTime;
    long openStartTime;
    /**
     * Bits for applyParameters that wait for the camera to be idle. scheduleSettingsUpdate ORs new
     * bits in and clears them when it applies them.
     */
    int pendingUpdateMask;
    boolean firstPreviewDone;
    /**
     * False from closeCamera until enableControls. bindShutterButtons copies it into the buttons,
     * so rebinding never enables them early.
     */
    boolean controlsEnabled;

    // ---- capture and timing -------------------------------------------------------------------
    long captureTimeMillis;
    /**
     * Set by onFocusStarted; PhotoAutoFocusCallback subtracts it to get autoFocusTime.
     */
    long focusStartTime;
    long shutterCallbackTime;
    long postViewCallbackTime;
    long rawPictureCallbackTime;
    long jpegCallbackTime;
    long autoFocusTime;
    long shutterLag;
    long shutterToPictureDisplayedTime;
    long pictureDisplayedToJpegCallbackTime;
    long jpegCallbackFinishTime;
    /**
     * The HDR frame being taken, from 1 to 3, which capture maps to normal, lowest and highest
     * exposure; 0 when no HDR sequence runs.
     */
    int captureIndex;
    boolean hdrCapture;
    /**
     * The time in ms between HDR frames, read from pref_hdr_shottime_key in startCapture; 300 when
     * unset or not a number.
     */
    int captureDelay = 300;
    /**
     * The number of bracketed shots, or 0 when bracketing is off. bracketShotCount is the index of
     * the next shot, which capture spreads over the exposure range.
     */
    int bracketingMode;
    int bracketShotCount;
    /**
     * A burst is in progress. capture counts burstShotsLeft down and clears captureQueued with the
     * last shot.
     */
    boolean captureQueued;
    int burstShotsLeft;
    /**
     * A ShutterDelayRunnable posted on mHandler; onPause removes it so no shot starts after a
     * pause.
     */
    Runnable delayedRunnable;
    /**
     * Kept for an image-capture intent until saveCapturedData hands it over or
     * hidePostCaptureAlert drops it.
     */
    byte[] jpegData;
    boolean imageCaptureIntent;
    boolean quickCaptureIntent;
    boolean isMuted;
    boolean isEnabledFlag;
    /**
     * -1 while the ringer is untouched; otherwise the mode that setRingerMuted replaced, restored
     * on unmute or pause.
     */
    int savedRingerMode = -1;
    /** The JPEG rotation in degrees of the picture being taken. */
    int jpegRotation;
    int jpegQuality = 95;
    /**
     * The exposure compensation used outside HDR and bracketing, already clamped by
     * applyPreferenceValues; restoreExposure puts it back after a sequence.
     */
    int savedExposure;
    /**
     * True while the countdown runs. timerFired lets the click that onCountDownFinished repeats
     * skip the timer once.
     */
    boolean timerActive;
    boolean timerFired;
    /**
     * Set by onStop after it ends the save threads, so that onResume builds new ones.
     */
    boolean saversStopped;
    ImageSaver imageSaver;
    ThumbnailSaveThread imageInsertThread;
    PreviewFrame previewFrame;
    SoundPlayer soundPlayer;
    boolean isSoundLoaded;
    SoundPool clickSounds;
    int shutterSoundId;
    Uri hdrNormalUri;
    Uri hdrUnderUri;
    String hdrNormalPath;
    String hdrUnderPath;
    ProgressCallback progressListener;
    ProgressBar progressBar;

    // ---- views and UI state -------------------------------------------------------------------
    View captureButton;
    View videoShutterButton;
    RotateImageView menuButton;
    CameraControls cameraControls;
    PieMenu pieMenu;
    RenderOverlay renderOverlay;
    GestureController gestures;
    FocusAreaView focusAreaView;
    FocusAreaView meteringAreaView;
    TextView hintLabel;
    CountDownView countDownView;
    TextView hdrProgressText;
    TextView exposureStatsText;
    PasmView pasmView;
    View modeButton;
    android.os.Vibrator vibrator;
    /** Exposure readout: ISO. */
    int exposureIso;
    /** Exposure readout: 1 / exposure time. */
    float inverseExposureTime;
    /** Exposure readout: AE state. */
    int aeState;
    /** Highest zoom index. */
    int maxZoomIndex;
    /** Current zoom index. */
    int zoomIndex;
    /** The zoom ratios (x100) of the zoom indices. */
    List zoomRatios;
    ZoomRingView zoomControl;
    FaceView faceView;
    HorizonRenderer horizonView;
    GridRenderer gridView;
    View indicatorPanel;
    RotateToast toast;
    View torchIndicator;
    View burstIndicator;
    View pictureSizeIndicator;
    View[] extraIndicators;
    View flashIndicator;
    View hdrIndicator;
    View lowLightIndicator;
    View rawIndicator;
    View postProcessingIndicator;
    View sceneIndicator;
    View gpsIndicator;
    View stableIndicator;
    View whiteBalanceIndicator;
    View meteringAreaIcon;
    View focusAreaIcon;
    View exposureStatsFrame;
    View isoIcon;
    View shutterSpeedIcon;
    View focusModeIndicator;
    View timerIndicator;
    View cameraIdIndicator;
    SeekBar isoSeekBar;
    SeekBar shutterSeekBar;
    SeekBar focusSeekBar;
    View manualControls;
    View reviewBar;
    View reviewDoneButton;
    View reviewRetakeButton;
    ImageView videoThumbView;
    String currentSceneMode;
    LocationProvider locationProvider;
    MotionIndicator motionIndicator;
    CaptureTrigger captureTrigger;
    boolean steady;
    float motionEnergy;
    RotateDialogController dialogs;

    // ---- video --------------------------------------------------------------------------------
    MediaRecorder mediaRecorder;
    /** True while a recording is paused. */
    boolean recordingPaused;
    Uri videoUri;
    CamcorderProfile camcorderProfile;
    String videoPath;
    long recordingStartTime;
    /**
     * The sum of finished pauses in ms. pauseStartTime is the uptime at which the current pause
     * began, or 0 when none is running, so the running time is now - start - pausedDuration - (now
     * - pauseStartTime).
     */
    long pausedDuration;
    long pauseStartTime;
    VideoInsertThread videoInsertThread;
    /**
     * The factor the written clip is stretched by: the slow-motion speed, or 1.0. It also scales
     * the duration stored in MediaStore.
     */
    double videoTimescale = 1.0;

    public PhotoModule() {
    }

    // =============================================================================================
    // Static members the tree uses
    // =============================================================================================

    static boolean isRecording() {
        return isRecording;
    }

    /**
     * Only a focusing module goes back to idle; a snapshot (3) or a switch (4) already under way
     * keeps its state.
     */
    static void onAutoFocusDone(PhotoModule module) {
        if (module.cameraState == 2) {
            module.cameraState = 0;
        }
    }

    /** A busy Camera2 device: the module gets ready to share it (no face detection meanwhile). */
    static void prepareCameraBusy(PhotoModule module) {
        module.mHandler.removeMessages(32);
    }

    /**
     * Reaches the current module through CameraActivity, since it is called without one. The
     * string id rides in arg1, as in the module's other message-29 posts.
     */
    static void warnCameraBusy() {
        PhotoModule module = CameraActivity.getPhotoModule();
        if (module != null && module.mHandler != null) {
            module.mHandler.obtainMessage(29, R.string.camera_busy, 0).sendToTarget();
        }
    }

    /** Applies the PASM mode stored in pref_pasm_key to the capture settings and the controls. */
    static void refreshCameraMode(PhotoModule module) {
        int mode = module.getPasmMode();
        if (module.preferenceGroup != null) {
            if (mode == 5) {
                module.setGroupValue("pref_raw_key", "on");
            } else if (mode == 6) {
                module.setGroupValue("pref_camera_hdr_key", "on");
            } else if (mode >= 7 && mode <= 11) {
                String[] scenes = {"flowers", "landscape", "night", "portrait", "sports"};
                module.setGroupValue("pref_camera_scenemode_key", scenes[mode - 7]);
            }
        }
        // Recomputed after the group values above, so switching to mode 5 takes effect at once.
        rawCaptureEnabled = module.preferences.isValueOn("pref_raw_key", "off") && !CameraHolder.isCamera2();
        module.setManualControlsVisible(mode == 3);
        module.updateIndicators();
    }

    static void restorePreviewState(PhotoModule module) {
        // Only a stopped preview is restarted; a running one is left alone, and a paused module
        // does nothing.
        if (module.isPaused) {
            return;
        }
        if (module.cameraProxy != null && module.cameraState == 1) {
            module.setupPreview();
        }
        module.setControlsVisible(true, false);
    }

    /**
     * Writes torch or off only when the camera lists torch; otherwise the flash mode stays as it
     * is.
     */
    static void setVideoFlash(PhotoModule module, boolean on) {
        if (module.cameraParameters == null || module.cameraProxy == null) {
            return;
        }
        if (CameraUtil.isSupported("torch", module.cameraParameters.getSupportedFlashModes())) {
            module.cameraParameters.setFlashMode(on ? "torch" : "off");
            module.cameraProxy.setParameters(module.cameraParameters);
        }
    }

    /**
     * MPEG_4 gives video/mp4, and any other format is reported as video/3gpp.
     */
    static String getVideoMimeType(int fileFormat) {
        return fileFormat == MediaRecorder.OutputFormat.MPEG_4 ? "video/mp4" : "video/3gpp";
    }

    static void clearSNeedsReset() {
        sNeedsReset = false;
    }

    /**
     * A null list counts as unsupported.
     */
    static boolean isSupported(String value, List supported) {
        return supported != null && supported.indexOf(value) >= 0;
    }

    static int nativeCores() {
        return HdrNative.cores();
    }

    static boolean nativeHasV7() {
        return HdrNative.hasV7();
    }

    static boolean nativeHasNEON() {
        return HdrNative.hasNEON();
    }

    /**
     * HdrService loads the under, over and normal bitmaps into slots 0, 1 and 2; nativeHDR then
     * writes the merge of the three into out as NV21.
     */
    static void nativeBitmaptoFrame(Bitmap bitmap, int width, int height, int slot) {
        HdrNative.bitmapToFrame(bitmap, width, height, slot);
    }

    static void nativeHDR(byte[] out, int contrast, int mode, int saturation, int globalContrast,
            int scaling, int threshold, int antiGhost, int filterSize) {
        HdrNative.hdr(out, contrast, mode, saturation, globalContrast, scaling, threshold,
                antiGhost, filterSize);
    }

    /** Message 2: hides the hint label again. */
    static void hideHintLabel(PhotoModule module) {
        if (module.hintLabel != null) {
            module.hintLabel.setVisibility(View.GONE);
        }
    }

    /** Message 9: the camera is open; set up what needs its parameters on the UI thread. */
    static void onCameraOpened(PhotoModule module) {
        // The order matters: buildSettingsMenu creates preferenceGroup, which refreshCameraMode
        // needs for setGroupValue and for the hasPreference checks in setManualControlsVisible. A
        // pause or a failed open that comes before this message skips it all.
        if (module.isPaused || module.cameraParameters == null) {
            return;
        }
        module.buildSettingsMenu();
        module.initializeZoom();
        refreshCameraMode(module);
        module.mHandler.sendEmptyMessage(23);
    }

    /** The open thread has finished. */
    static void onOpenThreadDone(PhotoModule module) {
        // Clearing this lets a later onResume start a new open.
        module.openThread = null;
    }

    /** Opening finished: the controls take input. */
    static void enableControls(PhotoModule module) {
        module.controlsEnabled = true;
        module.mHandler.sendEmptyMessage(15);
        if (module.indicatorPanel != null) {
            module.indicatorPanel.setEnabled(true);
        }
    }

    /** First preview: focus geometry, continuous-focus moves, steadiness and horizon sensors. */
    static void onFirstPreview(PhotoModule module) {
        module.updateFocusGeometry();
        // The move callback needs API 16; a Camera2 proxy also gets a frame listener.
        if (module.cameraProxy != null && Build.VERSION.SDK_INT >= 16) {
            module.cameraProxy.setAutoFocusMoveCallback(new PhotoAutoFocusMoveCallback(module));
        }
        if (module.cameraProxy instanceof Camera2Proxy) {
            ((Camera2Proxy) module.cameraProxy).setFrameListener(new OrientationListener(module));
        }
        module.updateSensors();
        // Set last, after the sensors follow their preferences.
        module.firstPreviewDone = true;
    }

    /** The camera could not be opened. */
    static void onCameraOpenFailed(PhotoModule module) {
        // Leaving cameraProxy null lets the next onResume try to open again.
        module.cameraProxy = null;
        module.cameraState = 1;
    }

    /** The camera is disabled by policy. */
    static void onCameraDisabled(PhotoModule module) {
        module.cameraProxy = null;
        module.cameraState = 1;
    }

    // =============================================================================================
    // CameraModule
    // =============================================================================================

    @Override
    public void onViewAttached(CameraActivity activity, View rootView, boolean quickCapture) {
        // Must run before onResume, which returns early while activity is null. The settings come
        // first: the camera id is read from the global store, and the local store is then pointed
        // at that camera before any per-camera value is read.
        this.activity = activity;
        this.rootView = rootView;
        mContentResolver = activity.getContentResolver();
        mHandler = new PhotoModuleHandler(this);
        preferences = ModuleSettings.getSharedPreferences(activity);
        cameraId = CameraSettings.getCameraId(preferences);
        preferences.resetModuleSettings(activity, cameraId);
        CameraSettings.upgradeSettings(preferences.localPreferences);
        imageCaptureIntent = activity.isImageCaptureIntent();
        quickCaptureIntent = imageCaptureIntent
                && activity.getIntent().getBooleanExtra("android.intent.extra.quickCapture", false);
        cameraState = 1;
        // Read after resetModuleSettings, because the JPEG quality key lives in the per-camera
        // store.
        jpegQuality = storedJpegQuality();

        LayoutInflater.from(activity).inflate(R.layout.photo_module, (ViewGroup) rootView, true);
        bindViews(rootView);

        dialogs = new RotateDialogController(activity);
        imageInsertThread = new ThumbnailSaveThread();
        imageSaver = new ImageSaver(this);
        previewFrame = new PreviewFrame(previewSurface);
        soundPlayer = new SoundPlayer();
        locationProvider = new LocationProvider(activity);
        progressListener = new ProgressListenerImpl(this, (byte) 0);
        delayedRunnable = new ShutterDelayRunnable(this);
        Looper.myQueue().addIdleHandler(new IdleHandlerCallback(this));
        // Storage is pointed at the configured folder before any shot can be saved.
        updateStorageSettings();
        viewsAttached.open();
    }

    /** Looks up the module views and attaches their listeners. */
    private void bindViews(View root) {
        previewSurface = root.findViewById(R.id.preview_surface);
        surfaceHolder = ((android.view.SurfaceView) previewSurface).getHolder();
        surfaceHolder.addCallback(this);
        if (CameraHolder.isCamera2()) {
            // Camera2 previews into a texture: the TextureView takes the SurfaceView's place, and
            // the session is built once its texture is available.
            previewSurface.setVisibility(View.GONE);
            previewSurface = root.findViewById(R.id.preview_texture);
            previewSurface.setVisibility(View.VISIBLE);
            ((android.view.TextureView) previewSurface).setSurfaceTextureListener(
                    new android.view.TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                    previewTexture = texture;
                    // Starts only when the camera is already open and idle, which means
                    // startPreview ran before the texture existed. Otherwise the open thread's
                    // startPreview picks up previewTexture.
                    if (cameraProxy != null && cameraState == 0) {
                        startPreview();
                    }
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                    previewTexture = null;
                    // Returning true tells the TextureView to release the texture itself.
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture texture) {
                }
            });
        }
        previewSurface.setOnTouchListener(this);
        previewSurface.addOnLayoutChangeListener(this);

        renderOverlay = (RenderOverlay) root.findViewById(R.id.render_overlay);
        pieMenu = new PieMenu(activity);
        zoomControl = new ZoomRingView(activity);
        zoomControl.zoomListener = new ZoomAndFocusListener(this, (byte) 0);
        focusAreaView = new FocusAreaView(activity, 0);
        focusAreaView.listener = this;
        meteringAreaView = new FocusAreaView(activity, FocusAreaView.MODE_EXPOSURE_RATING);
        meteringAreaView.listener = this;
        horizonView = new HorizonRenderer(activity);
        motionIndicator = new MotionIndicator();
        gridView = new GridRenderer();
        renderOverlay.addRenderer(gridView);
        renderOverlay.addRenderer(pieMenu);
        renderOverlay.addRenderer(zoomControl);
        renderOverlay.addRenderer(focusAreaView);
        renderOverlay.addRenderer(meteringAreaView);
        renderOverlay.addRenderer(horizonView);
        renderOverlay.addRenderer(motionIndicator);
        // The overlays start hidden; updateSensors shows the boxes, horizon and motion indicator
        // as their preferences say.
        zoomControl.setVisible(false);
        focusAreaView.setVisible(false);
        meteringAreaView.setVisible(false);
        horizonView.setVisible(false);
        motionIndicator.setVisible(false);
        cameraControls = new CameraControls(pieMenu);
        gestures = new GestureController(activity, this, zoomControl, pieMenu, focusAreaView,
                meteringAreaView);
        gestures.overlay = renderOverlay;
        faceView = (FaceView) root.findViewById(R.id.face_view);

        hintLabel = (TextView) root.findViewById(R.id.hint_label);
        countDownView = (CountDownView) root.findViewById(R.id.count_down_view);
        hdrProgressText = (TextView) root.findViewById(R.id.hdr_progress_text);
        exposureStatsFrame = root.findViewById(R.id.exposure_stats_frame);
        exposureStatsText = (TextView) root.findViewById(R.id.exposure_stats_text);
        progressBar = (ProgressBar) root.findViewById(R.id.progress_bar);
        pasmView = (PasmView) root.findViewById(R.id.pasm_view);
        pasmView.setPasmListener(new PasmModeListener(this));
        pasmView.setOnClickListener(new MenuToggleClickListener(this));
        pasmView.setOnLongClickListener(new LongPressClearListener(this));
        // Shows the stored PASM mode before the camera opens.
        pasmView.setSelected(getPasmMode());
        modeButton = root.findViewById(R.id.mode_button);
        modeButton.setOnClickListener(new ModeClickListener(this));
        menuButton = new RotateImageView(activity);
        menuButton.setImageResource(R.drawable.ic_menu_button);
        ((ViewGroup) root.findViewById(R.id.menu_button_frame)).addView(menuButton);
        menuButton.setOnClickListener(new VideoPauseClickListener(this));
        menuButton.setOnLongClickListener(new LongPressClearListener(this));

        indicatorPanel = root.findViewById(R.id.indicator_panel);
        IconClickListener icons = new IconClickListener(this, (byte) 0);
        torchIndicator = bindIcon(root, R.id.torch_indicator, icons);
        burstIndicator = bindIcon(root, R.id.burst_indicator, icons);
        pictureSizeIndicator = bindIcon(root, R.id.picture_size_indicator, icons);
        flashIndicator = bindIcon(root, R.id.flash_indicator, icons);
        hdrIndicator = bindIcon(root, R.id.hdr_indicator, icons);
        lowLightIndicator = bindIcon(root, R.id.lowlight_indicator, icons);
        rawIndicator = bindIcon(root, R.id.raw_indicator, icons);
        postProcessingIndicator = bindIcon(root, R.id.postprocessing_indicator, icons);
        sceneIndicator = bindIcon(root, R.id.scene_indicator, icons);
        gpsIndicator = bindIcon(root, R.id.location_indicator, icons);
        stableIndicator = bindIcon(root, R.id.stable_indicator, icons);
        whiteBalanceIndicator = bindIcon(root, R.id.whitebalance_indicator, icons);
        meteringAreaIcon = bindIcon(root, R.id.metering_area_icon, icons);
        focusAreaIcon = bindIcon(root, R.id.focus_area_icon, icons);
        focusModeIndicator = bindIcon(root, R.id.focusmode_indicator, icons);
        timerIndicator = bindIcon(root, R.id.timer_indicator, icons);
        cameraIdIndicator = bindIcon(root, R.id.camera_id_indicator, icons);
        isoIcon = bindIcon(root, R.id.iso_icon, icons);
        shutterSpeedIcon = bindIcon(root, R.id.shutter_speed_icon, icons);
        exposureStatsFrame.setOnClickListener(icons);
        ViewGroup extra = (ViewGroup) root.findViewById(R.id.extra_indicators);
        // One text view per CameraSettings.INDICATOR_KEYS entry, index for index; updateIndicators
        // relies on that order.
        extraIndicators = new View[CameraSettings.INDICATOR_KEYS.length];
        for (int i = 0; i < extraIndicators.length; i++) {
            TextView tv = new TextView(activity);
            tv.setPadding(12, 12, 12, 12);
            tv.setVisibility(View.GONE);
            tv.setOnClickListener(icons);
            extra.addView(tv);
            extraIndicators[i] = tv;
        }

        manualControls = root.findViewById(R.id.manual_controls);
        isoSeekBar = (SeekBar) root.findViewById(R.id.iso_seekbar);
        isoSeekBar.setOnSeekBarChangeListener(new IsoSeekBarListener(this));
        shutterSeekBar = (SeekBar) root.findViewById(R.id.shutter_seekbar);
        shutterSeekBar.setOnSeekBarChangeListener(new ShutterSeekBarListener(this));
        focusSeekBar = (SeekBar) root.findViewById(R.id.focus_seekbar);
        focusSeekBar.setOnSeekBarChangeListener(new ManualFocusSeekBarListener(this));

        reviewBar = root.findViewById(R.id.review_bar);
        reviewDoneButton = root.findViewById(R.id.review_done);
        reviewDoneButton.setOnClickListener(this);
        reviewRetakeButton = root.findViewById(R.id.review_retake);
        reviewRetakeButton.setOnClickListener(new ReviewRetakeClickListener(this));
        videoThumbView = (ImageView) root.findViewById(R.id.video_thumb);
        videoThumbView.setOnClickListener(new ViewVideoClickListener(this));

        bindShutterButtons();
        // Touches on the module's own controls stay with them, no pie opens under them.
        for (View v : new View[] {indicatorPanel, exposureStatsFrame, manualControls, pasmView,
                modeButton, menuButton, reviewBar, videoThumbView,
                root.findViewById(R.id.popup_frame)}) {
            gestures.addAffectedView(v);
        }
    }

    private View bindIcon(View root, int id, IconClickListener listener) {
        // Every id passed here must exist in photo_module. A missing one gives null, and
        // setOnClickListener then throws.
        View v = root.findViewById(id);
        v.setOnClickListener(listener);
        return v;
    }

    /** The activity's shutter buttons; re-run when the activity inflates them again. */
    private void bindShutterButtons() {
        // The buttons belong to the activity, which may replace them, so this rebinds to whatever
        // it holds now.
        captureButton = activity.sShutterButton;
        videoShutterButton = activity.sVideoShutterButton;
        if (captureButton != null) {
            captureButton.setOnClickListener(this);
            captureButton.setOnLongClickListener(new LongPressClearListener(this));
            captureButton.setEnabled(controlsEnabled);
        }
        if (videoShutterButton != null) {
            videoShutterButton.setOnClickListener(this);
            videoShutterButton.setEnabled(controlsEnabled);
        }
        // A capture intent's unused shutter stays hidden, also in freshly inflated buttons.
        if (videoShutterButton != null && activity.isImageCaptureIntent()) {
            videoShutterButton.setVisibility(View.INVISIBLE);
        }
        if (captureButton != null && activity.isVideoCaptureIntent()) {
            captureButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // reviewDoneButton hands the capture-intent picture over.
        if (v == captureButton) {
            onShutterButtonClick(v);
        } else if (v == videoShutterButton) {
            onVideoShutterClick();
        } else if (v == reviewDoneButton) {
            saveCapturedData();
        }
    }

    @Override
    public void onResumeBeforeSuper() {
        // Cleared before the activity's own resume runs; onResume clears it again because it can
        // also be called by itself.
        isPaused = false;
    }

    @Override
    public void onResumeAfterSuper() {
        onResume();
    }

    @Override
    public void onPauseBeforeSuper() {
        onPause();
    }

    @Override
    public void onPauseAfterSuper() {
    }

    /** Opens the camera unless it is open or opening. */
    public void onResume() {
        isPaused = false;
        // Returns early before onViewAttached, while no views or helpers exist.
        if (activity == null) {
            return;
        }
        if (saversStopped) {
            // onStop ended the save threads; a restart needs new ones.
            imageInsertThread = new ThumbnailSaveThread();
            imageSaver = new ImageSaver(this);
            saversStopped = false;
        }
        // An open that is already running, or a camera still held, is not opened twice.
        if (cameraProxy == null && openThread == null) {
            openStartTime = System.currentTimeMillis();
            cameraState = 1;
            openThread = new CameraOpenThread(this);
            openThread.start();
        }
        keepScreenOnAwhile();
    }

    /** Stops recording, waits for the open thread and releases the camera. */
    public void onPause() {
        // Set first, so the focus and camera callbacks that check it drop their results from here
        // on.
        isPaused = true;
        if (activity == null) {
            return;
        }
        // Recording stops before closeCamera, while the recorder still has the camera it was
        // given.
        if (isRecording) {
            stopVideoRecording();
        }
        cancelCountDown();
        // The open thread is joined first, so no open is still running when the camera is
        // released.
        stopOpenThread();
        // Every message from 1 to 32 is dropped except 28, which survives the pause.
        for (int what = 1; what <= 32; what++) {
            if (what != 28) {
                mHandler.removeMessages(what);
            }
        }
        mHandler.removeCallbacks(delayedRunnable);
        captureQueued = false;
        burstShotsLeft = 0;
        // Both run before closeCamera, while cameraProxy can still take the restored exposure.
        if (hdrCapture) {
            resetHdrCapture();
        }
        if (bracketingMode > 0) {
            finishBracketing();
        }
        if (focusManager != null) {
            // Removes the delayed message 0 that PhotoAutoFocusCallback posts after a focus with
            // areas.
            focusManager.mHandler.removeMessages(0);
        }
        closeCamera();
        if (captureTrigger != null) {
            captureTrigger.state = 0;
        }
        // Gives back a ringer that was muted for a silent shot.
        if (savedRingerMode >= 0) {
            setRingerMuted(false);
        }
        locationProvider.recordLocation(false);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void closeCamera() {
        // The error callback is cleared first, so an error raised while stopping and releasing
        // does not reach onError, which would call closeCamera again. Face detection stops while
        // cameraProxy is still set, because stopFaceDetection needs it.
        if (cameraProxy != null) {
            cameraProxy.setErrorCallback(null);
            stopFaceDetection();
            cameraProxy.stopPreview();
            cameraProxy.release();
            cameraProxy = null;
        }
        cameraState = 1;
        // The next preview runs onFirstPreview again, and the controls stay disabled until
        // enableControls.
        firstPreviewDone = false;
        controlsEnabled = false;
    }

    public boolean isIdle() {
        // Stricter than !isBusy(): a focus run (state 2), a stopped preview or an HDR frame index
        // also count as not idle.
        return cameraState == 0 && !isRecording && captureIndex == 0 && bracketingMode == 0
                && !captureQueued;
    }

    @Override
    public boolean isBusy() {
        // onBackPressed returns this, so Back is swallowed while a shot, switch, recording,
        // sequence or timer is running.
        return cameraState == 3 || cameraState == 4 || isRecording || hdrCapture
                || bracketingMode > 0 || captureQueued || timerActive;
    }

    @Override
    public void onStop() {
        saversStopped = true;
        if (imageInsertThread != null) {
            imageInsertThread.finish();
        }
        // The saver waits on itself, so notifyAll under its lock wakes it to see stopRequested.
        synchronized (imageSaver) {
            imageSaver.stopRequested = true;
            imageSaver.notifyAll();
        }
        if (videoInsertThread != null) {
            videoInsertThread.finish();
            videoInsertThread = null;
        }
        if (clickSounds != null) {
            clickSounds.release();
            clickSounds = null;
        }
        soundPlayer.release();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // The volume keys act only when pref_camera_volbtns_key is "shutter", which is the
                // default. Otherwise false leaves them to the system volume.
                if (!"shutter".equals(preferences.getString("pref_camera_volbtns_key", "shutter"))) {
                    return false;
                }
                // fall through: the volume keys act as the shutter
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // Only the first event of a held key shoots; repeats are consumed without a shot.
                if (event.getRepeatCount() == 0 && captureButton != null) {
                    onShutterButtonClick(captureButton);
                }
                return true;
            case KeyEvent.KEYCODE_FOCUS:
                // The focus key works only while idle.
                if (event.getRepeatCount() == 0 && focusManager != null && cameraState == 0) {
                    focusManager.onAutoFocusMoving();
                }
                return true;
            case KeyEvent.KEYCODE_MENU:
                if (cameraControls != null && captureButton != null) {
                    cameraControls.showAt((int) captureButton.getX(), (int) captureButton.getY());
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // Mirrors onKeyDown: the keys it handled on the way down are consumed on the way
                // up too, so the volume keys change the volume only when they are not the shutter.
                return "shutter".equals(preferences.getString("pref_camera_volbtns_key", "shutter"));
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_FOCUS:
            case KeyEvent.KEYCODE_MENU:
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Touches go to the gesture controller while resumed and while the capture-intent confirm
        // bar is hidden; otherwise the activity dispatches them normally.
        if (gestures != null && !isPaused && reviewBar.getVisibility() != View.VISIBLE) {
            return gestures.dispatchTouch(ev);
        }
        return activity.superDispatchTouchEvent(ev);
    }

    @Override
    public void onOrientationChanged(int orientation) {
        // A negative angle means unknown, so the last angle is kept.
        if (orientation < 0) {
            return;
        }
        this.orientation = orientation;
        // Example: a device at 270 with a display rotation of 180 gives (270 + 180) % 360 = 90.
        int angle = (orientation + CameraUtil.getDisplayRotation(activity)) % 360;
        // The views turn only on an actual change, so each new angle animates once.
        if (angle != compensationAngle) {
            compensationAngle = angle;
            if (menuButton != null) {
                menuButton.setOrientation(compensationAngle, true);
            }
            if (pasmView != null) {
                pasmView.setOrientation(compensationAngle, true);
            }
            if (gestures != null) {
                gestures.orientation = compensationAngle;
            }
            if (dialogs != null) {
                dialogs.setOrientation(compensationAngle, true);
            }
        }
    }

    @Override
    public void onUserInteraction() {
        // While recording, the screen flag stays set with no timeout, so no timer is armed here.
        if (!isRecording) {
            keepScreenOnAwhile();
        }
    }

    /** Keeps the screen on for two minutes (message 3 clears the flag). */
    private void keepScreenOnAwhile() {
        // Removing the pending message 3 first restarts the 120000 ms (two minute) timeout on
        // every call.
        mHandler.removeMessages(3);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mHandler.sendEmptyMessageDelayed(3, 120000);
    }

    @Override
    public boolean onBackPressed() {
        // Back first closes an open pie menu whose mState is 8.
        if (pieMenu != null && pieMenu.isVisible() && pieMenu.mState == 8) {
            pieMenu.setShown(false);
            return true;
        }
        // The more-settings popup leaves activePopup null; the popup frame shows every popup.
        if (rootView.findViewById(R.id.popup_frame).getVisibility() == View.VISIBLE) {
            setControlsVisible(true, true);
            return true;
        }
        // Otherwise Back is consumed only while the module is busy.
        return isBusy();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        // The activity inflated new shutter buttons; a null config comes from the trial timer.
        bindShutterButtons();
        if (activity != null) {
            // -1 marks the rotation stale until message 5 runs updateDisplayOrientation.
            displayRotation = -1;
            mHandler.sendEmptyMessage(5);
        }
    }

    /** A shutter press that is not a click: lock exposure while the button is held. */
    @Override
    public void onShutterPressed() {
        // A held shutter locks exposure only while idle and resumed; releasing it unlocks under
        // the same condition.
        if (focusManager != null && cameraState == 0 && !isPaused) {
            focusManager.lockExposure();
        }
    }

    @Override
    public void onShutterReleased() {
        if (focusManager != null && cameraState == 0 && !isPaused) {
            focusManager.unlockExposure();
        }
    }

    /** The shutter buttons are shown or hidden: a UI gate, not the lifecycle. */
    @Override
    public void setPaused(boolean paused) {
        if (indicatorPanel != null) {
            indicatorPanel.setEnabled(paused);
        }
    }

    @Override
    public void onDimensionsChanged(int newWidth, int newHeight) {
        // Zero or negative sizes from a view that is not yet laid out are ignored.
        if (focusManager != null && newWidth > 0 && newHeight > 0) {
            focusManager.setPreviewSize(newWidth, newHeight);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results that carry data change anything.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        // 1002 returns a folder in RESULT_PATH, which is stored as the storage preference. 1003
        // returns a URI whose read and write grant is made persistable.
        if (requestCode == 1002) {
            String path = data.getStringExtra("RESULT_PATH");
            if (path != null) {
                setPreference("pref_camera_storage_key", path);
            }
        } else if (requestCode == 1003 && data.getData() != null) {
            mContentResolver.takePersistableUriPermission(data.getData(),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        // Both cases re-point CameraStorage and refresh the activity's storage hint.
        updateStorageSettings();
        activity.refreshStorageHint();
    }

    // =============================================================================================
    // Open and preview
    // =============================================================================================

    /** Open thread: reads what the camera supports. */
    void updateCameraCapabilities() {
        CameraParameters p = cameraParameters;
        if (p == null) {
            return;
        }
        // Read from the open thread's parameters; the zoom values are 0 and null when the camera
        // has no zoom.
        maxZoomIndex = p.isZoomSupported() ? p.getMaxZoom() : 0;
        zoomRatios = p.isZoomSupported() ? p.getZoomRatios() : null;
        // This is the raw stored value; applyPreferenceValues clamps it to the camera's range.
        savedExposure = CameraSettings.getExposureSetting(preferences);
        if (focusManager != null) {
            focusManager.setParameters(p);
        }
    }

    /** Open thread: the focus manager's handler runs on the main looper. */
    void initializeFocusManager() {
        String[] candidates = {"continuous-picture", "auto"};
        // Built on the open thread but given the main looper, so its delayed messages, such as
        // message 0, run on the UI thread.
        focusManager = new FocusManager(preferences, candidates, cameraParameters, this,
                isFrontCamera(), Looper.getMainLooper());
        focusManager.mFocusIndicator = pieMenu;
        focusManager.mFaceView = faceView;
        // The focus hold time in ms; 3000 when unset or not a number.
        focusManager.focusTime = parseInt(preferences.getString("pref_camera_focustime_key", "3000"), 3000);
    }

    private boolean isFrontCamera() {
        Camera.CameraInfo info = getCameraInfo(cameraId);
        return info != null && info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    private static Camera.CameraInfo getCameraInfo(int id) {
        // An out-of-range id gives null, and callers then treat the camera as not front-facing
        // with rotation 0.
        if (id < 0 || id >= Camera.getNumberOfCameras()) {
            return null;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(id, info);
        return info;
    }

    /**
     * Copies the preferences into the parameters and hands them to the camera. Bits: 4 the
     * preference values, 8 the focus and metering areas; -1 everything. Runs on the open thread
     * too, so no view is touched.
     */
    void applyParameters(int mask) {
        CameraParameters p = cameraParameters;
        // Without a camera nothing is applied and the requested bits are dropped.
        if (p == null || cameraProxy == null) {
            return;
        }
        // -1 has every bit set, so it applies both parts, as 12 does.
        if ((mask & 4) != 0) {
            applyPreferenceValues(p);
        }
        if ((mask & 8) != 0 && focusManager != null) {
            String focusMode = focusManager.getFocusMode();
            // A manual focus mode already in the parameters is kept, so the focus bar's setting
            // survives area updates.
            if (focusMode != null && !"manual".equals(p.getFocusMode())) {
                p.setFocusMode(focusMode);
            }
            focusManager.mContinuousFocus = FocusManager.isContinuousMode(focusMode);
            if (focusManager.mFocusAreaSupported) {
                p.setFocusAreas(focusManager.mFocusAreas);
            }
            if (focusManager.mMeteringAreaSupported) {
                p.setMeteringAreas(focusManager.mMeteringAreas);
            }
        }
        // The parameters go to the camera on every call, even when the mask selects neither part.
        cameraProxy.setParameters(p);
    }

    private void applyPreferenceValues(CameraParameters p) {
        // The stored "WxH" size is used only when it exactly matches a supported size. For
        // example, "4000x3000" matches a 4000 x 3000 entry; anything else keeps the current size.
        CameraSize size = parseSize(preferences.getString("pref_camera_picturesize_key", null));
        if (size != null && p.getSupportedPictureSizes() != null) {
            for (Object o : p.getSupportedPictureSizes()) {
                CameraSize s = (CameraSize) o;
                if (s.width == size.width && s.height == size.height) {
                    p.setPictureSize(s.width, s.height);
                    break;
                }
            }
        }
        jpegQuality = storedJpegQuality();
        p.setJpegQuality(jpegQuality);
        String flash = preferences.getString(videoMode ? "pref_camera_video_flashmode_key"
                : "pref_camera_flashmode_key", null);
        // During recording the flash is left to setVideoFlash.
        if (!isRecording && CameraUtil.isSupported(flash, p.getSupportedFlashModes())) {
            p.setFlashMode(flash);
        }
        String wb = preferences.getString("pref_camera_whitebalance_key", null);
        if (CameraUtil.isSupported(wb, p.getSupportedWhiteBalance())) {
            p.setWhiteBalance(wb);
        }
        String scene = preferences.getString("pref_camera_scenemode_key", null);
        // HDR as a scene mode applies only on Camera2. On the legacy path, HDR is the three-frame
        // sequence in startCapture, which requires !isCamera2.
        if (preferences.isValueOn("pref_camera_hdr_key", "off")
                && CameraUtil.isSupported("hdr", p.getSupportedSceneModes()) && CameraHolder.isCamera2()) {
            scene = "hdr";
        }
        if (CameraUtil.isSupported(scene, p.getSupportedSceneModes())) {
            p.setSceneMode(scene);
            // currentSceneMode changes only when the scene is supported.
            currentSceneMode = scene;
        }
        String effect = preferences.getString("pref_camera_effect_key", null);
        if (CameraUtil.isSupported(effect, p.getSupportedColorEffects())) {
            p.setColorEffect(effect);
        }
        String antibanding = preferences.getString("pref_camera_antibanding_key", null);
        if (CameraUtil.isSupported(antibanding, p.getSupportedAntibanding())) {
            p.setAntibanding(antibanding);
        }
        // During HDR or bracketing, capture sets the exposure for each frame, so it is not
        // overwritten here.
        if (!hdrCapture && bracketingMode == 0) {
            // Example: a range of -12..12 with a stored 20 gives 12.
            savedExposure = clampExposure(p, CameraSettings.getExposureSetting(preferences));
            p.setExposureCompensation(savedExposure);
        }
        String iso = preferences.getString("pref_camera_iso_key", null);
        // iso-values is a comma list such as "100,200,400", and the stored ISO is set only when it
        // is listed.
        if (iso != null && p.get("iso-values") != null
                && isSupported(iso, java.util.Arrays.asList(p.get("iso-values").split(",")))) {
            p.set("iso", iso);
        }
        String shutter = preferences.getString("pref_shutter_key", null);
        // The shutter value is sent whenever the device lists any shutter values; it is not
        // matched against that list.
        if (shutter != null && p.get("shutter-values") != null) {
            p.set("shutter-value", shutter);
        }
        if (p.isZoomSupported()) {
            // The zoom index is clamped to this camera's maximum: index 30 on a camera with a
            // maximum of 20 becomes 20.
            p.setZoom(Math.min(zoomIndex, p.getMaxZoom()));
        }
        if (focusManager != null) {
            // The AE lock is kept across updates only when the preference is on and the lock is
            // already held.
            focusManager.mKeepAeLock = preferences.isValueOn("pref_exposurelocking_key", "off")
                    && focusManager.mAeLocked;
            focusManager.mMeteringMode = parseInt(preferences.getString("pref_camera_metering_area_key", "0"), 0);
            // The on-screen metering box keeps the area it was moved to.
            if (!focusManager.mFocusAreaSet
                    && !preferences.isValueOn("pref_onscreen_metering_area_key", "off")) {
                focusManager.updateMeteringAreas();
            }
        }
        rawCaptureEnabled = preferences.isValueOn("pref_raw_key", "off") && !CameraHolder.isCamera2();
        activity.isSilent = preferences.isValueOn("pref_camera_silent_key", "off");
        // setRawCapture is called only on ParametersWrapper instances.
        if (p instanceof ParametersWrapper) {
            p.setRawCapture(rawCaptureEnabled);
        }
        String extra = preferences.getString("pref_camera_extra_params_key", null);
        // The format is key=value pairs separated by semicolons and trimmed. "a=1; b = 2;c" sets a
        // to 1 and b to 2, and skips c, which has no '='. A pair starting with '=' is skipped too.
        if (extra != null) {
            for (String kv : extra.split(";")) {
                int eq = kv.indexOf('=');
                if (eq > 0) {
                    p.set(kv.substring(0, eq).trim(), kv.substring(eq + 1).trim());
                }
            }
        }
    }

    private static int clampExposure(CameraParameters p, int value) {
        return Math.max(p.getMinExposureCompensation(), Math.min(p.getMaxExposureCompensation(), value));
    }

    /**
     * OR the mask into the pending update; applied now when the camera is idle, otherwise
     * retried through message 4.
     */
    void scheduleSettingsUpdate(int mask) {
        pendingUpdateMask |= mask;
        // Applied at once in the idle (0) and stopped (1) states; focusing, a shot or a switch
        // defers it.
        if (cameraProxy != null && (cameraState == 0 || cameraState == 1)) {
            int m = pendingUpdateMask;
            pendingUpdateMask = 0;
            applyParameters(m);
            updateIndicators();
            updateSensors();
        } else if (!mHandler.hasMessages(4)) {
            mHandler.sendEmptyMessageDelayed(4, 100);
        }
    }

    /** Open thread and JpegPictureCallback: (re)start the preview. */
    void startPreview() {
        if (cameraProxy == null) {
            return;
        }
        // A running preview is stopped first; state 1 means none is running.
        if (cameraState != 1) {
            cameraProxy.stopPreview();
        }
        Camera.CameraInfo info = getCameraInfo(cameraId);
        if (info != null) {
            displayOrientation = computeDisplayOrientation(info, displayRotation);
        }
        cameraProxy.setDisplayOrientation(displayOrientation);
        if (cameraProxy instanceof Camera2Proxy) {
            // Camera2 builds its session on the TextureView's texture (Camera2Proxy.setPreviewDisplay
            // is empty); without it yet, onSurfaceTextureAvailable starts the preview.
            if (previewTexture != null) {
                cameraProxy.setPreviewTexture(previewTexture);
            }
        } else if (Looper.myLooper() == Looper.getMainLooper() && surfaceHolder != null) {
            cameraProxy.setPreviewDisplay(surfaceHolder);
        }
        cameraProxy.startPreview();
        // The state becomes idle before the first frame; onPreviewReady later enables the shutter.
        cameraState = 0;
        if (focusManager != null) {
            focusManager.displayOrientation = displayOrientation;
            focusManager.setMirror(isFrontCamera());
        }
    }

    private static int computeDisplayOrientation(Camera.CameraInfo info, int rotation) {
        // Front: a sensor at 270 with rotation 90 gives (360 - 0) % 360 = 0. Back: a sensor at 90
        // gives 90 at rotation 0 and 0 at rotation 90.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + rotation) % 360) % 360;
        }
        return (info.orientation - rotation + 360) % 360;
    }

    void onPreviewReady() {
        // Also the entry point for onPreviewStarted and setupPreview; it enables the shutter and
        // refreshes the focus geometry.
        cameraState = 0;
        if (captureButton != null) {
            captureButton.setEnabled(true);
        }
        updateFocusGeometry();
        if (previewFrame != null) {
            previewFrame.setActive(true);
        }
    }

    /** The focus matrix needs the displayed preview size. */
    private void updateFocusGeometry() {
        // Skipped until the preview view has a width; onLayoutChange calls it again after layout.
        if (focusManager != null && previewSurface != null && previewSurface.getWidth() > 0) {
            focusManager.displayOrientation = displayOrientation;
            focusManager.setPreviewSize(previewSurface.getWidth(), previewSurface.getHeight());
            focusManager.setMirror(isFrontCamera());
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
            int oldTop, int oldRight, int oldBottom) {
        updateFocusGeometry();
    }

    /** Message 5: follows a change of the display rotation. */
    void updateDisplayOrientation() {
        displayRotation = CameraUtil.getDisplayRotation(activity);
        Camera.CameraInfo info = getCameraInfo(cameraId);
        if (info != null) {
            // Uses the same formula as startPreview, applied here to a camera that is already
            // running.
            displayOrientation = computeDisplayOrientation(info, displayRotation);
        }
        if (cameraProxy != null) {
            cameraProxy.setDisplayOrientation(displayOrientation);
        }
        if (focusManager != null) {
            focusManager.displayOrientation = displayOrientation;
            focusManager.setMirror(isFrontCamera());
        }
        if (gestures != null) {
            gestures.orientation = compensationAngle;
        }
    }

    /** The JPEG rotation for the current device orientation. */
    private int getJpegRotation() {
        Camera.CameraInfo info = getCameraInfo(cameraId);
        if (info == null) {
            return 0;
        }
        // Rounds to the nearest quarter turn: 100 gives (145 / 90) * 90 = 90, and 350 gives 360 %
        // 360 = 0.
        int o = orientation < 0 ? 0 : (orientation + 45) / 90 * 90 % 360;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Example with the sensor at 90 and the device at 90: front gives 0 and back gives
            // 180.
            return (info.orientation - o + 360) % 360;
        }
        return (info.orientation + o) % 360;
    }

    // SurfaceHolder.Callback
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        surfaceHolder = holder;
        // The holder is attached again only to a running, resumed camera; otherwise startPreview
        // attaches it.
        if (cameraProxy != null && cameraState == 0 && !isPaused) {
            cameraProxy.setPreviewDisplay(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /** Message 6: shows the focus hint for three seconds. */
    void showFocusHint() {
        hintLabel.setText(R.string.focus_hint);
        hintLabel.setVisibility(View.VISIBLE);
        // Re-arms message 2, so each repeated hint lasts the full three seconds.
        mHandler.removeMessages(2);
        mHandler.sendEmptyMessageDelayed(2, 3000);
    }

    // =============================================================================================
    // Camera switch (CameraStateListener)
    // =============================================================================================

    /** The argument is the id of the camera to switch to (message 7 does the switch). */
    @Override
    public void requestCameraSwitch(int nextCameraId) {
        // Ignored while paused, during a shot or a recording, or when the id is already the
        // current camera.
        if (isPaused || nextCameraId == cameraId || cameraState == 3 || isRecording) {
            return;
        }
        pendingCameraId = nextCameraId;
        mHandler.sendEmptyMessage(7);
    }

    @Override
    public void onPreviewStarted() {
        onPreviewReady();
    }

    @Override
    public void onPreviewStopped() {
        cameraState = 1;
        if (captureButton != null) {
            captureButton.setEnabled(false);
        }
    }

    /** The menu's camera-switch item. */
    @Override
    public void switchCamera(int nextCameraId) {
        requestCameraSwitch(nextCameraId);
    }

    /** A setting changed in the menu or a popup. */
    @Override
    public void onSharedPreferenceChanged() {
        // Applied first: in state 1, scheduleSettingsUpdate applies the values at once, so the
        // restarted preview already has them.
        scheduleSettingsUpdate(4);
        // A change that stopped the preview (onPreviewStopped) starts it again with the new values.
        if (cameraState == 1 && !isPaused && !isRecording) {
            setupPreview();
        }
    }

    /** Performs a pending camera switch: close, take the other camera's settings, reopen. */
    void switchCamera() {
        if (pendingCameraId < 0 || isPaused) {
            return;
        }
        int next = pendingCameraId;
        pendingCameraId = -1;
        // State 4 makes isBusy true while the camera is closed and reopened.
        cameraState = 4;
        stopOpenThread();
        closeCamera();
        cameraId = next;
        // The id goes to the global store before the local store switches to the new camera's.
        preferences.edit().putString("pref_camera_id_key", Integer.toString(next)).apply();
        preferences.resetModuleSettings(activity, cameraId);
        CameraSettings.upgradeSettings(preferences.localPreferences);
        // There is no focus manager until the open thread builds one for the new camera, and zoom
        // restarts at 0.
        focusManager = null;
        zoomIndex = 0;
        openStartTime = System.currentTimeMillis();
        openThread = new CameraOpenThread(this);
        openThread.start();
    }

    // =============================================================================================
    // Capture
    // =============================================================================================

    /** The capture entry: the shutter, message 24 and the delayed runnables. */
    void onShutterButtonClick(View v) {
        if (isPaused || cameraProxy == null) {
            return;
        }
        // A running sequence (HDR frames, bracketing, burst) takes its next shot.
        if ((hdrCapture && captureIndex > 1) || (bracketingMode > 0 && bracketShotCount > 0)
                || (captureQueued && burstShotsLeft > 0)) {
            // Each HDR frame refocuses when pref_camera_hdr_refocus_key is on. This branch comes
            // before the state and timer checks, so follow-up frames skip them.
            if (hdrCapture && preferences.isValueOn("pref_camera_hdr_refocus_key", "off")) {
                focusThenCapture();
            } else {
                capture();
            }
            return;
        }
        // Only an idle or focusing module accepts a new shot.
        if (cameraState != 0 && cameraState != 2) {
            return;
        }
        if (timerActive) {
            cancelCountDown();
            return;
        }
        int timer = parseInt(preferences.getString("pref_camera_timer_key", "0"), 0);
        // Example: timer "5" starts a countdown and returns. onCountDownFinished then sets
        // timerFired and clicks again; that click skips this branch, and the flag is cleared
        // below.
        if (timer > 0 && !timerFired) {
            timerActive = true;
            countDownView.startCountDown(timer, this::onCountDownFinished);
            return;
        }
        timerFired = false;
        if (preferences.isValueOn("pref_camera_stable_key", "off") && captureTrigger != null
                && !captureTrigger.steady) {
            // No shot is taken here: the trigger state is set, and the hint asks the user to hold
            // steady.
            captureTrigger.state = 5;
            hintLabel.setText(R.string.hold_steady);
            hintLabel.setVisibility(View.VISIBLE);
            return;
        }
        startCapture();
    }

    /** Sets up HDR, bracketing or burst from the preferences, then focuses and shoots. */
    void startCapture() {
        if (hintLabel != null) {
            hintLabel.setVisibility(View.GONE);
        }
        if (cameraParameters == null) {
            return;
        }
        int bracket = parseInt(preferences.getString("pref_camera_bracketing_key", "0"), 0);
        int burst = parseInt(preferences.getString("pref_camera_burst_key", "1"), 1);
        // Precedence is HDR (legacy camera only), then bracketing with more than one shot, then
        // burst. An image-capture intent always takes a single picture.
        if (preferences.isValueOn("pref_camera_hdr_key", "off") && !CameraHolder.isCamera2()
                && !imageCaptureIntent) {
            hdrCapture = true;
            captureIndex = 1;
            captureDelay = parseInt(preferences.getString("pref_hdr_shottime_key", "300"), 300);
            setHdrProgress(0);
        } else if (bracket > 1 && !imageCaptureIntent) {
            bracketingMode = bracket;
            bracketShotCount = 0;
            updateBracketingUi();
            updateBracketProgress(0, bracketingMode);
        } else if (burst > 1 && !imageCaptureIntent) {
            captureQueued = true;
            burstShotsLeft = burst;
        }
        focusThenCapture();
    }

    /** Focuses first when the focus mode needs it; the focus result then captures. */
    private void focusThenCapture() {
        FocusManager fm = focusManager;
        // Focuses first only when the focus manager is ready, its mode needs autofocus and is not
        // continuous, and no finished result (3 or 4) is already held. Otherwise the picture is
        // taken at once.
        if (fm != null && fm.mFocusReady && fm.needsAutoFocus()
                && !FocusManager.isContinuousMode(fm.getFocusMode())
                && fm.mState != 3 && fm.mState != 4) {
            fm.focusPending = true;
            // A run already in state 1 or 2 is not restarted. State 2 tells PhotoAutoFocusCallback
            // to capture as soon as the result arrives.
            if (fm.mState != 1 && fm.mState != 2) {
                fm.startFocusing();
            }
            fm.mState = 2;
            return;
        }
        capture();
    }

    /** Takes one picture. */
    boolean capture() {
        // Also rejects a second shot while one is in flight (state 3).
        if (cameraProxy == null || isPaused || cameraState == 3 || cameraParameters == null) {
            return false;
        }
        // Example: a burst of 3 goes 3, 2, 1, 0, and the third shot clears captureQueued.
        if (captureQueued && burstShotsLeft > 0) {
            burstShotsLeft--;
            if (burstShotsLeft == 0) {
                captureQueued = false;
            }
        }
        if (hdrCapture) {
            // Frame 1 uses 0, frame 2 the minimum and frame 3 the maximum compensation.
            int ev = 0;
            if (captureIndex == 2) {
                ev = cameraParameters.getMinExposureCompensation();
            } else if (captureIndex == 3) {
                ev = cameraParameters.getMaxExposureCompensation();
            }
            cameraParameters.setExposureCompensation(ev);
        } else if (bracketingMode > 0) {
            int min = cameraParameters.getMinExposureCompensation();
            int max = cameraParameters.getMaxExposureCompensation();
            // The shots are spread evenly: with a range of -12..12 and 3 shots, shots 0, 1 and 2
            // get -12, 0 and 12.
            cameraParameters.setExposureCompensation(bracketingMode > 1
                    ? min + (max - min) * bracketShotCount / (bracketingMode - 1) : 0);
        }
        captureTimeMillis = System.currentTimeMillis();
        postViewCallbackTime = 0;
        jpegRotation = getJpegRotation();
        Location loc = locationProvider.getCurrentLocation();
        cameraParameters.setRotation(jpegRotation);
        // A location is written only while location recording is on; otherwise the GPS tags are
        // removed, so an older position is not reused.
        if (loc != null) {
            cameraParameters.setGpsLatitude(loc.getLatitude());
            cameraParameters.setGpsLongitude(loc.getLongitude());
            cameraParameters.setGpsAltitude(loc.getAltitude());
            // The GPS time is in seconds.
            cameraParameters.setGpsTimestamp(loc.getTime() / 1000);
            cameraParameters.setGpsProcessingMethod(loc.getProvider());
        } else {
            cameraParameters.removeGpsData();
        }
        cameraParameters.setJpegQuality(jpegQuality);
        cameraProxy.setParameters(cameraParameters);
        // An HDR bracket reserves no row here: the saver inserts the rows it fills.
        if (!imageCaptureIntent && !hdrCapture) {
            CameraSize s = cameraParameters.getPictureSize();
            // The row is prepared with the shot's time, picture size and rotation before the
            // picture exists.
            imageInsertThread.prepare(activity, captureTimeMillis, s.width, s.height, jpegRotation, 256);
        }
        CameraStorage.getAvailableSpace(activity);
        // The device's own shutter sound follows the silent setting; if it cannot be turned off,
        // the ringer is muted around the shot.
        if (!cameraProxy.enableShutterSound(!activity.isSilent) && activity.isSilent) {
            mHandler.sendEmptyMessage(21);
        }
        // State 3 blocks other shots and immediate settings updates until onCaptureDone.
        cameraState = 3;
        if (captureButton != null) {
            captureButton.setEnabled(false);
        }
        // The JPEG callback gets the same location that was written into the parameters.
        cameraProxy.takePicture(new ShutterCallbackImpl(this, (byte) 0),
                new RawCallbackImpl(this, (byte) 0), new PostViewCallbackImpl(this, (byte) 0),
                new JpegPictureCallback(this, loc));
        return true;
    }

    /** The shot is handled: the module is idle again. */
    void onCaptureDone() {
        if (cameraState == 3) {
            // A capture intent stays stopped (1), leaving the frame for the confirm bar; other
            // shots return to idle.
            cameraState = imageCaptureIntent ? 1 : 0;
        }
        if (captureButton != null && !imageCaptureIntent) {
            captureButton.setEnabled(true);
        }
        if (previewFrame != null && !imageCaptureIntent) {
            previewFrame.setActive(true);
        }
    }

    /** Clears the module's focus and metering areas so applyParameters(8) resets them. */
    void resetFocusState() {
        if (focusManager != null) {
            focusManager.resetFocusState();
        }
    }

    /** HDR frame progress: 0 starting, 1 and 2 frames taken, 4 done. */
    void setHdrProgress(int state) {
        if (hdrProgressText == null) {
            return;
        }
        // Example: 0 shows "HDR 1/3", 2 shows "HDR 3/3", and 4 hides the text.
        if (state >= 4) {
            hdrProgressText.setVisibility(View.GONE);
        } else {
            hdrProgressText.setText("HDR " + (state + 1) + "/3");
            hdrProgressText.setVisibility(View.VISIBLE);
        }
    }

    void updateBracketingUi() {
        hdrProgressText.setVisibility(bracketingMode > 0 ? View.VISIBLE : View.GONE);
    }

    void updateBracketProgress(int done, int total) {
        // Example: 2 of 5 shows "2/5".
        hdrProgressText.setText(done + "/" + total);
    }

    void finishBracketing() {
        bracketingMode = 0;
        bracketShotCount = 0;
        hdrProgressText.setVisibility(View.GONE);
        restoreExposure();
    }

    void resetHdrCapture() {
        captureIndex = 0;
        hdrCapture = false;
        restoreExposure();
    }

    private void restoreExposure() {
        if (cameraParameters != null && cameraProxy != null) {
            cameraParameters.setExposureCompensation(savedExposure);
            cameraProxy.setParameters(cameraParameters);
        }
    }

    /** Image-capture intent: hands the JPEG to the caller and finishes. */
    void saveCapturedData() {
        // There is nothing to hand over once jpegData has been cleared.
        if (jpegData == null) {
            return;
        }
        Intent intent = activity.getIntent();
        Uri saveUri = (Uri) intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // With EXTRA_OUTPUT the JPEG bytes are written to that URI. A write error answers
        // RESULT_CANCELED, but the activity finishes either way.
        if (saveUri != null) {
            OutputStream out = null;
            try {
                out = mContentResolver.openOutputStream(saveUri);
                out.write(jpegData);
                out.close();
                out = null;
                activity.setResult(Activity.RESULT_OK);
            } catch (IOException ex) {
                Log.e(TAG, "Cannot write the picture to " + saveUri, ex);
                activity.setResult(Activity.RESULT_CANCELED);
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ex) {
                        // already failed
                    }
                }
            }
        } else {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Without a target, a quarter-size bitmap is returned inline: a 4000 x 3000 JPEG
            // decodes to 1000 x 750.
            opts.inSampleSize = 4;
            Bitmap bitmap = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, opts);
            activity.setResult(Activity.RESULT_OK,
                    new Intent("inline-data").putExtra("data", bitmap));
        }
        jpegData = null;
        activity.finish();
    }

    void showPostCaptureAlert() {
        reviewBar.setVisibility(View.VISIBLE);
        if (captureButton != null) {
            captureButton.setVisibility(View.INVISIBLE);
        }
        indicatorPanel.setVisibility(View.GONE);
    }

    void hidePostCaptureAlert() {
        reviewBar.setVisibility(View.GONE);
        jpegData = null;
        if (captureButton != null) {
            captureButton.setVisibility(View.VISIBLE);
            captureButton.setEnabled(true);
        }
        indicatorPanel.setVisibility(View.VISIBLE);
    }

    /** Starts the preview again after a review or a dialog. */
    void setupPreview() {
        if (cameraProxy == null) {
            return;
        }
        // State 1 is set first, so startPreview does not stop a preview that is not running.
        cameraState = 1;
        startPreview();
        onPreviewReady();
        startFaceDetection();
    }

    /** Points the storage at the folder the preferences name. */
    void updateStorageSettings() {
        CameraStorage.updateStorageSettings(activity,
                preferences.getString("pref_camera_storage_key", "Default"),
                preferences.getString("pref_append_dcim_key", "on"),
                preferences.getString("pref_saf_key", "off"));
        // Unset or not a number gives 0.
        CameraStorage.setTimestampPosition(parseInt(preferences.getString("pref_timestamp", "0"), 0));
        CameraStorage.setCropEnabled(preferences.isValueOn("pref_crop16x9_key", "off"));
        CameraStorage.setFilterName(preferences.getString("pref_postprocessing_key", "off"));
    }

    /** Loads the flash-charged sound once. */
    void loadShutterSound() {
        // Loaded once into a one-stream pool. onStop releases it, and the next call loads it
        // again.
        if (clickSounds == null) {
            clickSounds = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
            shutterSoundId = clickSounds.load("/system/media/audio/ui/camera_focus.ogg", 1);
        }
    }

    String getStringPreference(String key, int defResId) {
        return preferences.getString(key, activity.getString(defResId));
    }

    /** Saver thread: the HDR frames are being merged; show the progress. */
    void prepareHdr() {
        // The saver runs off the UI thread, so the progress update is posted to the UI thread.
        activity.runOnUiThread(new ProgressUpdater((ProgressListenerImpl) progressListener, 0));
    }

    /** Message 21/22: mutes the ringer around a silent capture. */
    void setRingerMuted(boolean muted) {
        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        if (muted) {
            // The first mute remembers the ringer mode; a second mute keeps that value rather than
            // recording silent.
            if (savedRingerMode < 0) {
                savedRingerMode = am.getRingerMode();
                am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            }
        } else if (savedRingerMode >= 0) {
            am.setRingerMode(savedRingerMode);
            savedRingerMode = -1;
        }
        isMuted = muted;
    }

    /** Message 30: 1 restores all settings, 6 those of the current camera. */
    void showRestoreDialog(final int mode) {
        final boolean full = mode == 1;
        dialogs.showMessage(activity.getString(R.string.restore_settings),
                activity.getString(full ? R.string.restore_all_message : R.string.restore_current_message),
                activity.getString(android.R.string.cancel), new ResumeEnableRunnable(this),
                activity.getString(android.R.string.ok), new RestoreSettingsRunnable(this, full));
        indicatorPanel.setEnabled(false);
    }

    /** The restore confirmed: CameraSettings.resetSettings clears the stores and recreates. */
    void restoreSettings(boolean full) {
        CameraSettings.resetSettings(activity, preferences, cameraParameters, full, cameraId);
    }

    // =============================================================================================
    // Focus (FocusListener) and areas
    // =============================================================================================

    @Override
    public void cancelAutoFocus() {
        if (cameraProxy != null) {
            cameraProxy.cancelAutoFocus();
        }
        if (cameraState == 2) {
            cameraState = 0;
        }
        // The areas are applied again, so the camera drops any focus area left by the cancelled
        // run.
        applyParameters(8);
    }

    @Override
    public boolean isFocusComplete() {
        // Only focusing (state 2) counts as incomplete.
        return cameraState != 2;
    }

    /** Starts an autofocus run with the current areas. */
    @Override
    public void onFocusStarted() {
        if (cameraProxy == null) {
            return;
        }
        focusStartTime = System.currentTimeMillis();
        // applyParameters(8) sends the current areas before the callback is set, and only an idle
        // camera enters state 2.
        applyParameters(8);
        if (cameraState == 0) {
            cameraState = 2;
        }
        cameraProxy.setAutoFocusCallback(new PhotoAutoFocusCallback(this));
    }

    @Override
    public void toggleAeLock() {
        if (cameraParameters == null || cameraProxy == null || focusManager == null) {
            return;
        }
        // Copies the lock that FocusManager holds into the parameters.
        cameraParameters.setAutoExposureLock(focusManager.mAeLocked);
        cameraProxy.setParameters(cameraParameters);
    }

    @Override
    public void startFaceDetection() {
        // Needs a camera that detects faces and pref_facedetection_key on, which is the default.
        if (cameraProxy == null || cameraParameters == null || isPaused
                || cameraParameters.getMaxNumDetectedFaces() <= 0
                || !preferences.isValueOn("pref_facedetection_key", "on")) {
            return;
        }
        cameraProxy.setFaceDetectionListener(new FaceDetectionListener(this));
        cameraProxy.startFaceDetection();
        if (faceView != null) {
            faceView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void stopFaceDetection() {
        if (cameraProxy == null || cameraParameters == null
                || cameraParameters.getMaxNumDetectedFaces() <= 0) {
            return;
        }
        cameraProxy.setFaceDetectionListener(null);
        cameraProxy.stopFaceDetection();
        if (faceView != null) {
            // An empty array clears any faces still drawn.
            faceView.setFaces(new Camera.Face[0]);
        }
    }

    /** A tap on the preview focuses there. */
    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        // Only a finger-up acts, and every event is consumed.
        if (ev.getActionMasked() != MotionEvent.ACTION_UP || focusManager == null
                || isPaused || cameraState == 3 || cameraProxy == null) {
            return true;
        }
        // Touch-to-shoot turns a tap into a shutter press instead of a focus.
        if (preferences.isValueOn("pref_camera_touchsnap_key", "off")) {
            onShutterButtonClick(captureButton);
            return true;
        }
        if (!focusManager.mFocusReady || !focusManager.needsAutoFocus()) {
            return true;
        }
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        // Unlike the on-screen box (setFocusArea), a tap area is dropped after the focus time.
        focusManager.cancelAutoFocus();
        // The single tap area is created once with weight 1 and reused after that;
        // calculateTapArea writes into its rect.
        if (focusManager.mFocusAreas == null) {
            focusManager.mFocusAreas = new ArrayList<Camera.Area>();
            focusManager.mFocusAreas.add(new Camera.Area(new Rect(), 1));
        }
        focusManager.calculateTapArea(x, y, 1f, ((Camera.Area) focusManager.mFocusAreas.get(0)).rect);
        focusManager.mFocusIndicator.setAnchor(x, y);
        focusManager.startFocusing();
        return true;
    }

    /** The on-screen focus or metering box was moved. */
    @Override
    public void onAreaChanged(int mode, Rect area) {
        if (focusManager == null || cameraProxy == null) {
            return;
        }
        if (mode == FocusAreaView.MODE_EXPOSURE_RATING) {
            // The moved box becomes the only metering area, with weight 1, converted by
            // calculateFocusArea and sent at once.
            Rect mapped = new Rect();
            focusManager.calculateFocusArea(area.left, area.top, area.right, area.bottom, mapped);
            ArrayList<Camera.Area> areas = new ArrayList<Camera.Area>();
            areas.add(new Camera.Area(mapped, 1));
            focusManager.mMeteringAreas = areas;
            applyParameters(8);
        } else if (focusManager.mFocusReady) {
            focusManager.setFocusArea(area);
        }
    }

    // =============================================================================================
    // Errors
    // =============================================================================================

    @Override
    public void onError(int error) {
        Log.e(TAG, "Camera error " + error);
        // Only a dead media server while resumed closes the camera and posts message 11; other
        // errors are only logged.
        if (error == Camera.CAMERA_ERROR_SERVER_DIED && !isPaused) {
            closeCamera();
            mHandler.sendEmptyMessage(11);
        }
    }

    // =============================================================================================
    // Self-timer and steady shot
    // =============================================================================================

    /** The self-timer's CountDownView reached zero: the shot goes ahead. */
    void onCountDownFinished() {
        // A countdown that was cancelled, or that outlived a pause, does not shoot.
        if (!timerActive || isPaused) {
            return;
        }
        timerActive = false;
        timerFired = true;
        onShutterButtonClick(captureButton);
    }

    private void cancelCountDown() {
        timerActive = false;
        if (countDownView != null) {
            countDownView.cancelCountDown();
        }
    }

    /** Steady-shot sensors, horizon level, motion indicator and grid follow their preferences. */
    void updateSensors() {
        if (activity == null || isPaused) {
            return;
        }
        boolean stable = preferences.isValueOn("pref_camera_stable_key", "off");
        SensorManager sm = activity.sSensorManager;
        if (stable && sm != null) {
            // The gyroscope is preferred, and the accelerometer stands in when there is none; the
            // choice is kept in the activity.
            if (activity.sGyroscope == null) {
                activity.sGyroscope = sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
                if (activity.sGyroscope == null) {
                    activity.sGyroscope = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                }
            }
            if (activity.sGyroscope != null) {
                // The activity is the sensor listener.
                sm.registerListener(activity, activity.sGyroscope, SensorManager.SENSOR_DELAY_GAME);
            }
            if (captureTrigger == null) {
                captureTrigger = new CaptureTrigger(this);
            }
            motionIndicator.setVisible(true);
        } else {
            if (sm != null && activity.sGyroscope != null) {
                sm.unregisterListener(activity, activity.sGyroscope);
            }
            // Turning steady shot off discards the trigger; a new one is built when it is turned
            // on again.
            captureTrigger = null;
            motionIndicator.setVisible(false);
        }
        boolean horizon = preferences.isValueOn("pref_camera_horizon_key", "off");
        activity.enableHorizonSensor(horizon, horizonView);
        // The horizon visibility is posted on mHandler rather than set here.
        mHandler.post(new SetVisibleRunnable(this, horizon));
        boolean focusArea = preferences.isValueOn("pref_onscreen_focus_area_key", "off");
        boolean meteringArea = preferences.isValueOn("pref_onscreen_metering_area_key", "off");
        // A box turned off takes its area off the camera: focus and metering as without the box.
        if (focusManager != null && focusAreaView.isVisible() && !focusArea) {
            focusManager.cancelAutoFocus();
            focusManager.mFocusAreas = null;
            focusManager.mFocusAreaSet = false;
            applyParameters(8);
        }
        if (focusManager != null && meteringAreaView.isVisible() && !meteringArea) {
            focusManager.updateMeteringAreas();
            applyParameters(8);
        }
        focusAreaView.setVisible(focusArea);
        meteringAreaView.setVisible(meteringArea);
        gridView.setVisible(preferences.isValueOn("pref_camera_grid_key", "off"));
        // Location listening follows the preference, and recordLocation ignores repeated calls.
        locationProvider.recordLocation(preferences.isValueOn("pref_camera_recordlocation_key", "off"));
        // Message 20: full brightness while the setting is on; -100 gives -1, the user's own.
        mHandler.obtainMessage(20, preferences.isValueOn("pref_camera_full_brightness_key", "off")
                ? 100 : -100, 0).sendToTarget();
    }

    // =============================================================================================
    // Zoom
    // =============================================================================================

    /** Message 9: the zoom ring's range. */
    void initializeZoom() {
        if (cameraParameters == null || !cameraParameters.isZoomSupported()) {
            return;
        }
        maxZoomIndex = cameraParameters.getMaxZoom();
        zoomRatios = cameraParameters.getZoomRatios();
        zoomControl.minZoom = 0;
        zoomControl.maxZoom = maxZoomIndex;
        zoomControl.setZoom(zoomIndex);
        // Ratios are x100, so a ratio of 150 shows 1.5x.
        if (zoomRatios != null && zoomIndex < zoomRatios.size()) {
            zoomControl.setZoomValue((Integer) zoomRatios.get(zoomIndex));
        }
    }

    // =============================================================================================
    // Indicators, PASM and manual controls
    // =============================================================================================

    /** Shows each indicator icon while its setting differs from the default. */
    void updateIndicators() {
        if (preferences == null || indicatorPanel == null) {
            return;
        }
        // The flash mode is read from the parameters, not the preference, so the icons show what
        // the camera actually got.
        String flash = cameraParameters != null ? cameraParameters.getFlashMode() : null;
        show(torchIndicator, "torch".equals(flash));
        show(burstIndicator, parseInt(preferences.getString("pref_camera_burst_key", "1"), 1) > 1
                || parseInt(preferences.getString("pref_camera_bracketing_key", "0"), 0) > 1);
        show(pictureSizeIndicator, true);
        show(flashIndicator, flash != null && !"torch".equals(flash));
        if (flashIndicator instanceof TextView && flash != null) {
            ((TextView) flashIndicator).setText(activity.getString(R.string.flash_label) + " " + flash);
        }
        show(hdrIndicator, preferences.isValueOn("pref_camera_hdr_key", "off"));
        show(lowLightIndicator, preferences.isValueOn("pref_lowlight_key", "off"));
        show(rawIndicator, preferences.isValueOn("pref_raw_key", "off"));
        show(postProcessingIndicator, !"off".equals(preferences.getString("pref_postprocessing_key", "off")));
        show(sceneIndicator, !"auto".equals(preferences.getString("pref_camera_scenemode_key", "auto")));
        show(gpsIndicator, preferences.isValueOn("pref_camera_recordlocation_key", "off"));
        show(stableIndicator, preferences.isValueOn("pref_camera_stable_key", "off"));
        show(whiteBalanceIndicator, !"auto".equals(preferences.getString("pref_camera_whitebalance_key", "auto")));
        show(meteringAreaIcon, true);
        show(focusAreaIcon, true);
        meteringAreaIcon.setSelected(preferences.isValueOn("pref_onscreen_metering_area_key", "off"));
        focusAreaIcon.setSelected(preferences.isValueOn("pref_onscreen_focus_area_key", "off"));
        show(focusModeIndicator, preferences.getString("pref_camera_focusmode_key", null) != null
                && !"auto".equals(preferences.getString("pref_camera_focusmode_key", null)));
        show(timerIndicator, parseInt(preferences.getString("pref_camera_timer_key", "0"), 0) > 0);
        show(cameraIdIndicator, Camera.getNumberOfCameras() > 1);
        // The extra indicators show the settings that were changed from their defaults.
        for (int i = 0; i < extraIndicators.length; i++) {
            String key = CameraSettings.INDICATOR_KEYS[i];
            // A key stored in neither store counts as unchanged.
            String value = preferences.contains(key) ? preferences.getString(key, null) : null;
            // "off", "auto", "0" and "normal" count as default values.
            boolean changed = value != null && !"off".equals(value) && !"auto".equals(value)
                    && !"0".equals(value) && !"normal".equals(value);
            show(extraIndicators[i], changed);
            if (changed) {
                ((TextView) extraIndicators[i]).setText(key.replace("pref_camera_", "")
                        .replace("pref_", "").replace("_key", "") + " " + value);
            }
        }
    }

    private static void show(View v, boolean visible) {
        if (v != null) {
            v.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    void updateVideoFlash(boolean fromUser, boolean on) {
        // Only user changes are stored; the icon follows in both cases.
        if (fromUser) {
            setPreference("pref_camera_video_flashmode_key", on ? "torch" : "off");
        }
        show(torchIndicator, on);
    }

    /** Picture-size entries: only the sizes this camera supports. */
    void updatePictureSize() {
        if (preferenceGroup == null || cameraParameters == null) {
            return;
        }
        ListPreference pref = preferenceGroup.findPreference("pref_camera_picturesize_key");
        List sizes = cameraParameters.getSupportedPictureSizes();
        if (pref == null || sizes == null) {
            return;
        }
        List<String> supported = new ArrayList<String>();
        for (Object o : sizes) {
            CameraSize s = (CameraSize) o;
            // Written as "WxH", the same form that parseSize reads and the picture-size values
            // use.
            supported.add(s.width + "x" + s.height);
        }
        // Sizes the camera lacks are removed from the entries, keeping the order.
        pref.filterUnsupported(supported);
    }

    int getPasmMode() {
        // 0 when unset or not a number.
        return parseInt(preferences.getString("pref_pasm_key", "0"), 0);
    }

    void setManualControlsVisible(boolean visible) {
        int vis = visible ? View.VISIBLE : View.GONE;
        manualControls.setVisibility(vis);
        // Each bar only where the camera's settings have its value.
        isoSeekBar.setVisibility(hasPreference("pref_camera_iso_key") ? vis : View.GONE);
        shutterSeekBar.setVisibility(hasPreference("pref_shutter_key") ? vis : View.GONE);
        focusSeekBar.setVisibility(hasPreference("pref_camera_focusmode_key") ? vis : View.GONE);
        // The icons copy their bars' visibility.
        isoIcon.setVisibility(isoSeekBar.getVisibility());
        shutterSpeedIcon.setVisibility(shutterSeekBar.getVisibility());
        exposureStatsText.setVisibility(vis);
    }

    private boolean hasPreference(String key) {
        return preferenceGroup != null && preferenceGroup.findPreference(key) != null;
    }

    void onModeButtonClicked() {
        boolean show = pasmView.getVisibility() != View.VISIBLE;
        pasmView.setVisibility(show ? View.VISIBLE : View.GONE);
        if (!show) {
            collapsePasmView();
        }
    }

    void collapsePasmView() {
        pasmView.animate().translationX(0f).translationY(0f);
        menuButton.animate().translationX(0f).translationY(0f);
        // ObjectAnimator drives PasmView's "size" property from its current size to 0 over 300 ms.
        ObjectAnimator oa = ObjectAnimator.ofFloat(pasmView, "size", pasmView.getSize(), 0f);
        oa.setDuration(300);
        oa.start();
    }

    void setPreference(String key, String value) {
        // Goes through the ListPreference when the group has it, otherwise straight to the store;
        // both paths end in preferences.
        ListPreference pref = preferenceGroup != null ? preferenceGroup.findPreference(key) : null;
        if (pref != null) {
            pref.setValue(value);
        } else {
            preferences.edit().putString(key, value).apply();
        }
    }

    void setGroupValue(String key, String value) {
        // preferenceGroup must already be built; refreshCameraMode checks this before calling.
        ListPreference pref = preferenceGroup.findPreference(key);
        if (pref != null) {
            pref.setValue(value);
        }
    }

    int getCenterX() {
        return rootView.getWidth() / 2;
    }

    int getCenterY() {
        return rootView.getHeight() / 2;
    }

    // =============================================================================================
    // Settings menu and popups
    // =============================================================================================

    /** Builds the preference tree for this camera and the pie menu from it. */
    void buildSettingsMenu() {
        int n = Camera.getNumberOfCameras();
        Camera.CameraInfo[] infos = new Camera.CameraInfo[n];
        for (int i = 0; i < n; i++) {
            infos[i] = getCameraInfo(i);
        }
        // The profile is looked up once and reused here; startVideoRecording looks it up again.
        if (camcorderProfile == null) {
            camcorderProfile = getCamcorderProfile();
        }
        preferenceGroup = new CameraSettings(activity, cameraParameters, cameraId, infos,
                camcorderProfile).buildPreferenceGroup();
        // The menu object is created once and rebuilt from each new group.
        if (settingsMenu == null) {
            settingsMenu = new PhotoSettingsMenu(activity, this, pieMenu);
            settingsMenu.setCameraStateHelper(this);
            settingsMenu.setListener(this);
        }
        settingsMenu.buildMenu(preferenceGroup);
    }

    void setControlsVisible(boolean visible, boolean animate) {
        // Controls visible means the menu is hidden, and the reverse.
        setMenuVisible(!visible, animate);
    }

    /** false hides the popups and shows the controls again. */
    void setMenuVisible(boolean visible, boolean animate) {
        if (!visible) {
            // Closing empties the popup frame and applies again any settings the popup may have
            // changed.
            ViewGroup popups = (ViewGroup) rootView.findViewById(R.id.popup_frame);
            popups.removeAllViews();
            popups.setVisibility(View.GONE);
            if (settingsMenu != null) {
                settingsMenu.activePopup = null;
                settingsMenu.revealPending = false;
            }
            indicatorPanel.setVisibility(View.VISIBLE);
            scheduleSettingsUpdate(4);
        } else {
            indicatorPanel.setVisibility(View.INVISIBLE);
        }
    }

    /** Attaches and shows a popup; false when there is none. */
    boolean showPopupView(RevealPopup popup, boolean animate) {
        if (popup == null) {
            return false;
        }
        FrameLayout popups = (FrameLayout) rootView.findViewById(R.id.popup_frame);
        // A popup already in the frame is not added again, and one held by another parent is
        // moved.
        if (popup.getParent() != popups) {
            if (popup.getParent() != null) {
                ((ViewGroup) popup.getParent()).removeView(popup);
            }
            // A popup inflated with its layout's size keeps it.
            popups.addView(popup, popup.getLayoutParams() != null ? popup.getLayoutParams()
                    : new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
        }
        // The popups end above the shutter row, whose buttons take their touches first.
        int[] root = new int[2];
        int[] shutter = new int[2];
        rootView.getLocationInWindow(root);
        activity.sShutterButton.getLocationInWindow(shutter);
        ((FrameLayout.LayoutParams) popups.getLayoutParams()).bottomMargin =
                root[1] + rootView.getHeight() - shutter[1];
        popups.setVisibility(View.VISIBLE);
        popup.setVisibility(View.VISIBLE);
        setMenuVisible(true, animate);
        return true;
    }

    /** Sends the camera parameters and version by e-mail for a bug report. */
    void sendDebugInfo() {
        // The report is plain text; a missing handler is only logged.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "Camera debug info");
        intent.putExtra(Intent.EXTRA_TEXT, CameraSettings.getVersionInfo(activity) + "\n"
                + (cameraParameters != null ? cameraParameters.flatten() : ""));
        try {
            activity.startActivity(Intent.createChooser(intent, null));
        } catch (android.content.ActivityNotFoundException ex) {
            Log.e(TAG, "No mail client", ex);
        }
    }

    // =============================================================================================
    // Video
    // =============================================================================================

    private void onVideoShutterClick() {
        if (isPaused || cameraProxy == null) {
            return;
        }
        // A new recording starts only from idle.
        if (isRecording) {
            stopVideoRecording();
        } else if (cameraState == 0) {
            startVideoRecording();
        }
    }

    private CamcorderProfile getCamcorderProfile() {
        // The quality is "1" by default, and a non-numeric value also gives 1.
        int quality = parseInt(CameraSettings.validateVideoQuality(cameraId,
                preferences.getString("pref_video_quality_key", "1")), 1);
        try {
            // A missing profile or a failed lookup gives null, which startVideoRecording reports
            // through message 29.
            if (CamcorderProfile.hasProfile(cameraId, quality)) {
                return CamcorderProfile.get(cameraId, quality);
            }
        } catch (RuntimeException ex) {
            Log.e(TAG, "No camcorder profile " + quality, ex);
        }
        return null;
    }

    /** Starts a recording with the quality, size, rate, codec, audio and location settings. */
    void startVideoRecording() {
        camcorderProfile = getCamcorderProfile();
        if (camcorderProfile == null) {
            mHandler.obtainMessage(29, R.string.video_record_failed, 0).sendToTarget();
            return;
        }
        CamcorderProfile profile = camcorderProfile;
        // Each setting overrides its profile field only when it parses; otherwise the profile's
        // own value stays.
        CameraSize size = parseSize(preferences.getString("pref_camera_video_size_key", null));
        if (size != null) {
            profile.videoFrameWidth = size.width;
            profile.videoFrameHeight = size.height;
        }
        profile.videoBitRate = parseInt(preferences.getString("pref_video_bitrate_key", null), profile.videoBitRate);
        profile.videoFrameRate = parseInt(preferences.getString("pref_video_framerate_key", null), profile.videoFrameRate);
        profile.videoCodec = parseInt(preferences.getString("pref_video_codec_key", null), profile.videoCodec);
        profile.audioCodec = parseInt(preferences.getString("pref_audio_codec_key", null), profile.audioCodec);
        profile.audioBitRate = parseInt(preferences.getString("pref_audio_bitrate_key", null), profile.audioBitRate);
        profile.audioChannels = parseInt(preferences.getString("pref_audio_channels_key", null), profile.audioChannels);
        profile.audioSampleRate = parseInt(preferences.getString("pref_audio_samplerate_key", null), profile.audioSampleRate);
        profile.fileFormat = parseInt(preferences.getString("pref_video_format_key", null), profile.fileFormat);
        // "off" does not parse, so it gives 0: no high frame rate.
        int hfr = parseInt(preferences.getString("pref_camera_video_hfr_key", "off"), 0);
        int captureRate = parseInt(preferences.getString("pref_video_fr_override_key", "0"), 0);
        int lapse = parseInt(preferences.getString("pref_video_time_lapse_frame_interval_key", "0"), 0);
        // Slow motion: "1", "2" or "4" times slower; the written clip is retimed by that factor.
        int slowmoSpeed = parseInt(preferences.getString("pref_video_slowmo_speed_key", "1"), 1);
        boolean slowmo = slowmoSpeed > 1;
        if (hfr > 0 && cameraParameters != null) {
            cameraParameters.set("video-hfr", Integer.toString(hfr));
            cameraProxy.setParameters(cameraParameters);
        }
        // The camcorder microphone is used when unset.
        int audioSource = parseInt(preferences.getString("pref_video_audio_source_key", null),
                MediaRecorder.AudioSource.CAMCORDER);
        // Audio is dropped for time-lapse, for slow motion or for a negative source; for example,
        // slow-motion speed 2 records silent video.
        boolean audio = lapse == 0 && audioSource >= 0 && !slowmo;

        long now = System.currentTimeMillis();
        // The title is "VID_" plus the date and time to the second, and the extension follows the
        // container.
        String title = new SimpleDateFormat("'VID'_yyyyMMdd_HHmmss").format(new Date(now));
        String ext = profile.fileFormat == MediaRecorder.OutputFormat.MPEG_4 ? ".mp4" : ".3gp";
        updateStorageSettings();
        CameraStorage.getAvailableSpace(activity);
        videoPath = CameraStorage.storageDirectory + "/" + title + ext;

        // The torch goes on before the camera is unlocked for the recorder.
        setVideoFlash(this, "torch".equals(preferences.getString("pref_camera_video_flashmode_key", "off")));
        // The camera is unlocked before the recorder is given it, as MediaRecorder.setCamera
        // requires.
        cameraProxy.unlock();
        MediaRecorder recorder = new MediaRecorder();
        Object device = cameraProxy.getPreviewData();
        if (device instanceof Camera) {
            recorder.setCamera((Camera) device);
        }
        // MediaRecorder needs the sources before setOutputFormat and the encoders after it, so
        // this order cannot change.
        if (audio) {
            recorder.setAudioSource(audioSource);
        }
        recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        recorder.setOutputFormat(profile.fileFormat);
        recorder.setVideoFrameRate(profile.videoFrameRate);
        recorder.setVideoSize(profile.videoFrameWidth, profile.videoFrameHeight);
        recorder.setVideoEncodingBitRate(profile.videoBitRate);
        recorder.setVideoEncoder(profile.videoCodec);
        if (audio) {
            recorder.setAudioEncodingBitRate(profile.audioBitRate);
            recorder.setAudioChannels(profile.audioChannels);
            recorder.setAudioSamplingRate(profile.audioSampleRate);
            recorder.setAudioEncoder(profile.audioCodec);
        }
        // Capture-rate precedence is time-lapse, then the frame-rate override, then HFR. A
        // time-lapse interval of 500 ms gives 1000.0 / 500 = 2 frames per second.
        if (lapse > 0) {
            recorder.setCaptureRate(1000.0 / lapse);
        } else if (captureRate > 0) {
            recorder.setCaptureRate(captureRate);
        } else if (hfr > 0) {
            recorder.setCaptureRate(hfr);
        }
        videoTimescale = slowmo ? slowmoSpeed : 1.0;
        int maxDuration = parseInt(preferences.getString("pref_camera_video_duration_key", "0"), 0);
        if (maxDuration > 0) {
            // Minutes to ms: 5 gives 300000.
            recorder.setMaxDuration(maxDuration * 60000);
        }
        Location loc = locationProvider.getCurrentLocation();
        if (loc != null) {
            recorder.setLocation((float) loc.getLatitude(), (float) loc.getLongitude());
        }
        // The same rotation as a still, written as a playback hint.
        recorder.setOrientationHint(getJpegRotation());
        recorder.setOutputFile(videoPath);
        // The preview surface is passed on only when the holder is known.
        if (surfaceHolder != null) {
            recorder.setPreviewDisplay(surfaceHolder.getSurface());
        }
        try {
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException ex) {
            // The recorder is released and the camera locked again, so the preview stays usable.
            Log.e(TAG, "Could not start the recording", ex);
            recorder.reset();
            recorder.release();
            cameraProxy.lock();
            mHandler.obtainMessage(29, R.string.video_record_failed, 0).sendToTarget();
            return;
        }
        // Module state changes only after the start succeeded.
        mediaRecorder = recorder;
        isRecording = true;
        videoMode = true;
        recordingPaused = false;
        recordingStartTime = SystemClock.uptimeMillis();
        pausedDuration = 0;
        pauseStartTime = 0;

        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.TITLE, title);
        values.put(MediaStore.Video.Media.DATE_TAKEN, now);
        values.put(MediaStore.Video.Media.MIME_TYPE, getVideoMimeType(profile.fileFormat));
        values.put(MediaStore.Video.Media.DATA, videoPath);
        if (videoInsertThread == null) {
            videoInsertThread = new VideoInsertThread();
        }
        // The MediaStore row is inserted in the background while recording; stopVideoRecording
        // later fills in its size and duration, or deletes it.
        videoInsertThread.requestInsert(mContentResolver, values);

        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mHandler.removeMessages(3);
        if (captureButton != null) {
            captureButton.setEnabled(false);
        }
        // The menu button becomes the pause button when pausing is supported and enabled.
        if (CameraHolder.isVideoPauseSupported() && preferences.isValueOn("pref_video_pause_key", "off")) {
            menuButton.setImageResource(R.drawable.ic_video_pause);
            menuButton.setOrientation(compensationAngle, false);
        }
        hintLabel.setVisibility(View.VISIBLE);
        if (!activity.isSilent) {
            soundPlayer.play(4);
        }
        // Starts the once-a-second loop of message 13.
        updateRecordingTime();
    }

    /** Stops the recording, finishes its MediaStore row and makes the thumbnail. */
    void stopVideoRecording() {
        if (!isRecording) {
            return;
        }
        boolean ok = true;
        try {
            // stop throws when nothing usable was recorded; the clip then counts as failed and its
            // row is deleted.
            mediaRecorder.stop();
        } catch (RuntimeException ex) {
            Log.e(TAG, "Stopping the recording failed", ex);
            ok = false;
        }
        mediaRecorder.reset();
        mediaRecorder.release();
        mediaRecorder = null;
        isRecording = false;
        videoMode = false;
        recordingPaused = false;
        mHandler.removeMessages(13);
        if (cameraProxy != null) {
            cameraProxy.lock();
            // The torch goes off with the recording; the photo flash setting comes back.
            setVideoFlash(this, false);
            scheduleSettingsUpdate(4);
        }
        // A pause still running at stop is not counted: now - start - finished pauses - the
        // current pause.
        long duration = SystemClock.uptimeMillis() - recordingStartTime - pausedDuration
                - (pauseStartTime != 0 ? SystemClock.uptimeMillis() - pauseStartTime : 0);
        hintLabel.setVisibility(View.GONE);
        menuButton.setImageResource(R.drawable.ic_menu_button);
        if (!activity.isSilent) {
            soundPlayer.play(5);
        }
        if (captureButton != null) {
            captureButton.setEnabled(true);
        }
        keepScreenOnAwhile();

        // The row's URI from the background insert; null when the insert gave none.
        videoUri = videoInsertThread.getUri();
        File file = new File(videoPath);
        // Only a good, non-empty clip is retimed, and this happens before its size is stored.
        if (ok && videoTimescale != 1.0 && file.length() > 0) {
            retimeClip(videoPath, videoTimescale);
        }
        if (videoUri != null) {
            if (ok) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Video.Media.SIZE, file.length());
                // The stored duration is stretched too: 10000 ms at speed 4 is saved as 40000.
                values.put(MediaStore.Video.Media.DURATION, (long) (duration * videoTimescale));
                mContentResolver.update(videoUri, values, null, null);
            } else {
                mContentResolver.delete(videoUri, null, null);
                videoUri = null;
            }
        }
        if (videoUri != null) {
            Bitmap thumb = VideoThumbnails.createVideoThumbnail(videoPath, null, 256);
            if (thumb != null) {
                videoThumbView.setImageBitmap(thumb);
            }
            videoThumbView.setVisibility(View.VISIBLE);
            activity.notifyNewPicture(true, videoUri);
            if (activity.isVideoCaptureIntent()) {
                // A video-capture intent gets the row URI with read access, and the activity
                // finishes.
                activity.setResult(Activity.RESULT_OK, new Intent().setData(videoUri)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                activity.finish();
            }
        }
    }

    /** Slow motion: stretch the written clip's time scale. */
    private static void retimeClip(String path, double multiplier) {
        Mp4TimescaleEditor editor = new Mp4TimescaleEditor();
        try {
            editor.file = new RandomAccessFile(path, "rw");
            // Without a moov box the file is left as it is; the file is closed in every case.
            if (editor.findBox("moov")) {
                editor.scaleMovieTimescale(multiplier);
                editor.scaleTrackDuration(multiplier);
                editor.scaleMediaTimescale(multiplier);
            }
        } catch (IOException ex) {
            Log.e(TAG, "Cannot retime " + path, ex);
        } finally {
            if (editor.file != null) {
                try {
                    editor.file.close();
                } catch (IOException ex) {
                    // nothing more to do
                }
            }
        }
    }

    /** Message 13: the running time, once a second while recording. */
    void updateRecordingTime() {
        if (!isRecording) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        // VideoPauseClickListener counts the paused time as it pauses and resumes.
        long paused = pausedDuration + (pauseStartTime != 0 ? now - pauseStartTime : 0);
        long seconds = (now - recordingStartTime - paused) / 1000;
        // Example: 125400 ms of running time gives 125 s, shown as "02:05".
        hintLabel.setText(String.format("%02d:%02d", seconds / 60, seconds % 60));
        mHandler.sendEmptyMessageDelayed(13, 1000);
    }

    // =============================================================================================
    // Helpers
    // =============================================================================================

    /** Cancels a camera open still running and waits for its thread. */
    void stopOpenThread() {
        if (openThread != null) {
            // Blocks the calling thread until the open thread sees cancelled and ends; an
            // interrupt ends the wait early, and openThread is cleared either way.
            openThread.cancelled = true;
            try {
                openThread.join();
            } catch (InterruptedException ex) {
                // the thread checks cancelled between stages
            }
            openThread = null;
        }
    }

    /** The stored quality, named {normal,fine,superfine} as upgradeSettings writes it (65, 75, 85). */
    int storedJpegQuality() {
        String quality = preferences.getString("pref_camera_jpegquality_key", "superfine");
        if ("normal".equals(quality)) {
            return 65;
        }
        if ("fine".equals(quality)) {
            return 75;
        }
        // Example: "90" gives 90, and a name that does not parse gives 95.
        return "superfine".equals(quality) ? 85 : parseInt(quality, 95);
    }

    static int parseInt(String s, int def) {
        if (s == null) {
            return def;
        }
        try {
            // The string is trimmed first, so " 42 " gives 42; null or non-numeric text gives def.
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException ex) {
            return def;
        }
    }

    static CameraSize parseSize(String s) {
        if (s == null) {
            return null;
        }
        int x = s.indexOf('x');
        // Examples: "1920x1080" gives 1920 x 1080, while "x100", "0x5" and "abc" give null.
        if (x <= 0) {
            return null;
        }
        int w = parseInt(s.substring(0, x), -1);
        int h = parseInt(s.substring(x + 1), -1);
        return (w > 0 && h > 0) ? new CameraSize(w, h) : null;
    }
}
