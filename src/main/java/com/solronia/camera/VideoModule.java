/*
 * openCamera starts the preview with this class as the frame callback. onPreviewFrame stores each
 * frame in pendingFrame and posts it to the UI thread, where the mosaic takes it through
 * UiHandler. The shared ProcessQueue (panorama) holds the tracking state. Its running flag marks a
 * sweep or stitch in progress and is changed under the queue's monitor with notifyAll.
 * panoramaState 1 marks an active sweep. stopCapture hands over to the thumbnail thread.
 * getImageData(true) finishes the stitch and clears running; saveImage writes the JPEG, and
 * finishPanorama makes the module ready for the next sweep.
 */
package com.solronia.camera;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solronia.camera.ui2.PasmView;
import com.solronia.snap.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Semaphore;

/**
 * The panorama module, entered through CameraActivity.switchToModule. The shutter starts a sweep;
 * every preview frame is tracked by the mosaic (PanoramaFrameTask), and the capture stops at the
 * end of the sweep, after 100 frames or on a second shutter press. The quick result shows while
 * the full stitch runs with a progress bar; the stitch is then saved as a new picture.
 */
final class VideoModule implements CameraModule, View.OnClickListener, PreviewFrameListener,
        TextureView.SurfaceTextureListener {
    /** Preview widths a full sweep covers; the capture ends there. */
    private static final int SWEEP_WIDTHS = 6;

    /**
     * Held while the final stitch runs, so a pause does not free the mosaic under it.
     */
    static final class CaptureLock extends Semaphore {
        /**
         * One permit, so resetMosaic blocks while any other holder has it.
         */
        CaptureLock() {
            super(1);
        }

        /**
         * Waits without reacting to interrupts, so acquire only ever returns with the permit held,
         * even on an interrupted thread; resetMosaic relies on that.
         */
        @Override
        public void acquire() {
            acquireUninterruptibly();
        }
    }

    /**
     * Handler of the capture renderer: 1 sets the mosaic up for the first frame, 2 draws the
     * preview alone (the camera draws it), 3 puts the new frame into the mosaic's source image.
     * postMessage handles the message at once, as the caller reads the result next.
     */
    static final class UiHandler extends Handler {
        final VideoModule module;

        UiHandler(VideoModule module) {
            this.module = module;
        }

        /**
         * Calls handleMessage on the caller's own thread; nothing goes through the looper's queue.
         */
        void postMessage(int what) {
            handleMessage(obtainMessage(what));
        }

        @Override
        public void handleMessage(Message msg) {
            // Both branches act on the shared ProcessQueue; what 2 and any other value do nothing
            // here.
            ProcessQueue queue = module.panorama;
            if (msg.what == 1) {
                // The size comes from previewWidth and previewHeight, which setPreviewSize stores.
                queue.mosaic.setSourceSize(queue.previewWidth, queue.previewHeight);
            } else if (msg.what == 3) {
                // pendingFrame holds the buffer last stored by onPreviewFrame.
                queue.mosaic.setSourceImage(module.pendingFrame);
            }
        }
    }

    /**
     * Holds the UiHandler, which binds to the looper of the thread that calls onViewAttached.
     */
    static final class PanoramaUi {
        final UiHandler uiHandler;

        PanoramaUi(VideoModule module) {
            uiHandler = new UiHandler(module);
        }
    }

    /**
     * Progress bar of the sweep and of the stitch; fills from the left, or from the right when
     * rightIncreasing is false.
     */
    static final class ProgressView extends ProgressBar {
        boolean rightIncreasing;

        /**
         * A horizontal bar ranging 0 to 100, matching the percentage that updateProgress computes.
         */
        ProgressView(CameraActivity activity) {
            super(activity, null, android.R.attr.progressBarStyleHorizontal);
            setMax(100);
        }

        /**
         * An empty bar that fills from the right until the next updateProgress sets the direction.
         */
        void reset() {
            setProgress(0);
            setRightIncreasing(false);
        }

        void setRightIncreasing(boolean rightIncreasing) {
            this.rightIncreasing = rightIncreasing;
            // A horizontal scale of -1 mirrors the drawn bar about its centre, so progress grows
            // from the right edge; the layout size is unchanged.
            setScaleX(rightIncreasing ? 1f : -1f);
        }
    }

    CameraActivity activity;
    MainHandler handler;
    /**
     * True until onResume; onClick refuses to start a sweep while it is set.
     */
    volatile boolean paused = true;
    RotateDialogController dialogs;
    String dialogTitle;
    String dialogMessage;
    String dialogButton;
    ProgressView progressView;
    /**
     * True from showQuickResult until closePanorama or finishPanorama; part of isBusy.
     * closePanorama signals its change on progressLock.
     */
    volatile boolean progressRunning;
    /**
     * Set by onPause; cleared when a sweep starts and in finishPanorama.
     */
    boolean cancelStitch;
    final Object progressLock = new Object();
    final ProcessQueue panorama = new ProcessQueue();
    PanoramaUi panoramaUi;
    /**
     * 0 when idle, 1 during a sweep; only startCapture sets 1.
     */
    int panoramaState;
    View preview;
    View previewSurface;
    /**
     * Uri of the last saved panorama, opened by openResult. A failed insert keeps the previous
     * one.
     */
    Uri clickTarget;
    int smoothedOrientation = -1;
    int displayOrientation;
    int orientation;
    final CaptureLock captureLock = new CaptureLock();
    boolean reverseOrientation;
    /**
     * 160 / (4 × 6) ≈ 6.67. updateProgress divides the pan sums by it, so a sum above about 3.33
     * shows the warning.
     */
    float scaleX = 160f / (4 * SWEEP_WIDTHS);
    float scaleY = 160f / (4 * SWEEP_WIDTHS);
    ModuleSettings settings;
    PasmView modeDial;
    TextView titleView;
    TextView altTitleView;
    int controlValue;
    CameraManager.CameraProxy cameraProxy;
    int cameraId;
    Camera.CameraInfo cameraInfo;
    int frameWidth;
    int frameHeight;
    byte[] pendingFrame;
    /**
     * Fixed at sweep start by getCaptureRotation and returned by getOrientation.
     */
    int captureOrientation;
    ImageView resultView;
    /** The thumbnail before the quick result: shown again when the stitch fails. */
    Drawable savedResult;
    TextView hintView;
    DeviceOrientationListener orientationListener;

    public VideoModule() {
    }

    @Override
    public void onViewAttached(CameraActivity activity, View rootView, boolean quickCapture) {
        this.activity = activity;
        handler = new MainHandler(this);
        dialogs = new RotateDialogController(activity);
        settings = new ModuleSettings(activity);
        panoramaUi = new PanoramaUi(this);
        // A new Mosaic on every attach. It must exist before openCamera, whose setPreviewSize,
        // like UiHandler, calls into it.
        panorama.mosaic = new Mosaic();
        dialogTitle = activity.getString(R.string.panorama_dialog_title);
        dialogMessage = activity.getString(R.string.panorama_failed);
        dialogButton = activity.getString(R.string.panorama_dialog_button);
        cameraId = CameraSettings.getCameraId(settings);
        orientationListener = new DeviceOrientationListener(this, activity);

        ViewGroup root = (ViewGroup) rootView;
        LayoutInflater.from(activity).inflate(R.layout.panorama_module, root, true);
        previewSurface = root.findViewById(R.id.panorama_preview_surface);
        ((TextureView) previewSurface).setSurfaceTextureListener(this);
        preview = root.findViewById(R.id.panorama_preview);
        resultView = (ImageView) root.findViewById(R.id.panorama_result);
        resultView.setOnClickListener(new PreviewClickListener(this));
        hintView = (TextView) root.findViewById(R.id.panorama_hint);
        titleView = (TextView) root.findViewById(R.id.panorama_title);
        altTitleView = (TextView) root.findViewById(R.id.panorama_alt_title);
        modeDial = (PasmView) root.findViewById(R.id.panorama_mode_dial);
        modeDial.setPasmListener(new ModeSelectListener(this));
        modeDial.setOnClickListener(new SizeToggleClickListener(this));
        modeDial.setSelected(12);
        progressView = new ProgressView(activity);
        progressView.setVisibility(View.GONE);
        root.addView(progressView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_VERTICAL));
        // The shared shutter now starts and stops sweeps through onClick.
        activity.sShutterButton.setOnClickListener(this);
        // The video shutter does nothing here: hidden, as for the image capture intent.
        activity.sVideoShutterButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onPauseBeforeSuper() {
        onPause();
    }

    @Override
    public void onPauseAfterSuper() {
    }

    @Override
    public void onResumeBeforeSuper() {
    }

    @Override
    public void onResumeAfterSuper() {
        onResume();
    }

    /**
     * Ends a sweep and cancels a running stitch (WaitForPanoramaTask waits for it on resume),
     * then releases the camera.
     */
    @Override
    public void onPause() {
        // paused is set first, so a shutter press during teardown cannot start a new sweep.
        paused = true;
        cancelStitch = true;
        panorama.mosaic.reportProgress(true, true);
        // Acts only when a sweep was running (panoramaState 1).
        stopCapture();
        orientationListener.disable();
        // closeCamera clears the preview callback before stopping, so no frame reaches
        // onPreviewFrame after the release.
        closeCamera();
        preview.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onResume() {
        paused = false;
        orientationListener.enable();
        openCamera();
        // A stitch still running from before the pause keeps panorama.running set. The dial is
        // hidden, and WaitForPanoramaTask takes over behind the wait dialog.
        if (panorama.running) {
            dialogs.showProgress(activity.getString(R.string.panorama_wait));
            modeDial.setVisibility(View.INVISIBLE);
            new WaitForPanoramaTask(this, (byte) 0).execute();
        }
    }

    private void openCamera() {
        // Already open: a repeated resume keeps the same camera.
        if (cameraProxy != null) {
            return;
        }
        try {
            cameraProxy = CameraUtil.openCamera(activity, cameraId);
        } catch (CameraConnectException e) {
            // On failure cameraProxy stays null, and onClick then refuses to start a sweep.
            CameraUtil.showErrorMessage(activity, R.string.cannot_connect_camera);
            return;
        } catch (CameraDisabledException e) {
            CameraUtil.showErrorMessage(activity, R.string.camera_disabled);
            return;
        }
        cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);
        // The camera's current preview size becomes the frame size and the mosaic's source size.
        CameraSize size = cameraProxy.getParameters().getPreviewSize();
        frameWidth = size.width;
        frameHeight = size.height;
        setPreviewSize(frameWidth, frameHeight);
        int rotation = CameraUtil.getDisplayRotation(activity);
        // Example: a back camera mounted at 90 with display rotation 0 gives 90. A front camera at
        // 270 with rotation 0 gives (360 − 270) % 360 = 90.
        cameraProxy.setDisplayOrientation(
                cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                        ? (360 - (cameraInfo.orientation + rotation) % 360) % 360
                        : (cameraInfo.orientation - rotation + 360) % 360);
        // The texture may not exist yet; onSurfaceTextureAvailable attaches it later.
        SurfaceTexture texture = ((TextureView) previewSurface).getSurfaceTexture();
        if (texture != null) {
            cameraProxy.setPreviewTexture(texture);
        }
        // From here on, frames arrive in onPreviewFrame.
        cameraProxy.setPreviewCallback(this);
        cameraProxy.startPreview();
    }

    private void closeCamera() {
        if (cameraProxy != null) {
            cameraProxy.setPreviewCallback(null);
            cameraProxy.stopPreview();
            cameraProxy.release();
            cameraProxy = null;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        if (cameraProxy != null) {
            // The preview is restarted so it renders into the new texture. With no camera open,
            // openCamera picks the texture up instead.
            cameraProxy.stopPreview();
            cameraProxy.setPreviewTexture(texture);
            cameraProxy.startPreview();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }

    /** A preview frame: tracked on the UI thread. */
    @Override
    public void onPreviewFrame(byte[] data) {
        pendingFrame = data;
        // One task is posted for every frame, whatever the sweep state.
        activity.runOnUiThread(new PanoramaFrameTask(this));
    }

    /** The shutter starts a sweep, or stops the running one. */
    @Override
    public void onClick(View v) {
        // During a sweep any press ends it. Otherwise a sweep starts only when the module is
        // resumed, no stitch is running and a camera is open.
        if (panoramaState == 1) {
            stopCapture();
        } else if (!paused && !panorama.running && cameraProxy != null) {
            startCapture();
        }
    }

    private void startCapture() {
        ProcessQueue queue = panorama;
        // The mosaic and every tracking counter in the queue are reset, so nothing carries over
        // from the previous sweep.
        queue.mosaic.init(frameWidth, frameHeight);
        queue.fillIndex = 0;
        queue.currentProcessIndex = 0;
        queue.lastProcessIndex = -1;
        queue.frameCount = 0;
        queue.firstRun = true;
        queue.lastTranslationX = 0;
        queue.lastTranslationY = 0;
        queue.deltaIndex = 0;
        queue.deltaXSum = 0;
        queue.deltaYSum = 0;
        Arrays.fill(queue.deltaX, 0);
        Arrays.fill(queue.deltaY, 0);
        queue.panningRateX = 0;
        queue.panningRateY = 0;
        queue.progressListener = new PanoramaMotionListener(this);
        // The rotation is fixed for the whole sweep.
        captureOrientation = getCaptureRotation();
        cancelStitch = false;
        // running is set under the queue's monitor with notifyAll, so a thread waiting on the
        // queue wakes.
        synchronized (queue) {
            queue.running = true;
            queue.notifyAll();
        }
        panoramaState = 1;
        // Keeps the screen on during the sweep.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        progressView.reset();
        progressView.setVisibility(View.VISIBLE);
        modeDial.setVisibility(View.INVISIBLE);
    }

    /** Rotation of the picture: camera mounting plus device orientation. */
    private int getCaptureRotation() {
        // No camera info yet: only the device orientation counts.
        if (cameraInfo == null) {
            return displayOrientation;
        }
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Example: a front camera at 270 with the device at 90 gives 180; a back camera at 90
            // with the device at 90 also gives 180.
            return (cameraInfo.orientation - displayOrientation + 360) % 360;
        }
        return (cameraInfo.orientation + displayOrientation) % 360;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Touches go straight to the activity's default dispatch; the module handles none itself.
        return activity.superDispatchTouchEvent(ev);
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onOrientationChanged(int orientation) {
        this.orientation = orientation;
        // A negative value is stored but not passed to the dialogs or the dial.
        if (orientation < 0) {
            return;
        }
        dialogs.setOrientation(orientation, true);
        modeDial.setOrientation(orientation, true);
    }

    @Override
    public void onUserInteraction() {
    }

    @Override
    public boolean onBackPressed() {
        // Returns true while a sweep or stitch runs.
        return isBusy();
    }

    /** The activity rebuilt its shutter row: the shutter is ours again. */
    @Override
    public void onConfigurationChanged(Configuration config) {
        activity.sShutterButton.setOnClickListener(this);
        activity.sVideoShutterButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onShutterPressed() {
    }

    @Override
    public void onShutterReleased() {
    }

    /**
     * The shutter row was shown or hidden; the dial follows it. Frames go on either way.
     */
    @Override
    public void setPaused(boolean visible) {
        // Only when idle: during a sweep or stitch the dial stays hidden.
        if (modeDial != null && panoramaState == 0 && !panorama.running) {
            modeDial.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public void onDimensionsChanged(int newWidth, int newHeight) {
    }

    @Override
    public boolean isBusy() {
        return panorama.running || progressRunning;
    }

    @Override
    public boolean isIdle() {
        // Idle means both busy flags are clear and no sweep is active.
        return !isBusy() && panoramaState == 0;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    // Panorama steps called by the helpers.

    /**
     * The stitched image as JPEG. hires: the final stitch (under captureLock), after which the
     * mosaic is no longer in use. Null when cancelled; an empty ImageData when it failed.
     */
    ImageData getImageData(boolean hires) {
        Mosaic mosaic = panorama.mosaic;
        // createMosaic does the stitch; the pixels and the size are read right after it.
        int result = mosaic.createMosaic(hires);
        int[] pixels = mosaic.getFinalMosaic();
        int width = mosaic.getMosaicWidth();
        int height = mosaic.getMosaicHeight();
        // After a final stitch, running is cleared under the queue's monitor and waiters are
        // woken, even when the stitch failed or was cancelled.
        if (hires) {
            synchronized (panorama) {
                panorama.running = false;
                panorama.notifyAll();
            }
        }
        if (result == Mosaic.CANCELLED) {
            return null;
        }
        // Any other non-OK code gives the one-argument ImageData.
        if (result != Mosaic.OK) {
            return new ImageData(this);
        }
        // The ARGB pixels become a JPEG at quality 90, and the bitmap is recycled once its bytes
        // are written.
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        bitmap.recycle();
        return new ImageData(this, out.toByteArray(), width, height);
    }

    void closePanorama() {
        // Cleared under progressLock with notifyAll, so a thread waiting on that lock sees the end
        // of the stitch.
        synchronized (progressLock) {
            progressRunning = false;
            progressLock.notifyAll();
        }
        progressView.setVisibility(View.GONE);
    }

    /** Shows the quick result while the full stitch runs. */
    void showQuickResult(Bitmap bitmap) {
        // The previous drawable is kept before it is replaced. A null bitmap leaves the old image
        // showing.
        savedResult = resultView.getDrawable();
        if (bitmap != null) {
            resultView.setImageBitmap(bitmap);
        }
        progressView.setVisibility(View.VISIBLE);
        progressRunning = true;
    }

    /**
     * Runs off the UI thread.
     */
    void postRunnable(Runnable runnable) {
        // A new thread for every call; nothing joins or tracks it.
        new Thread(runnable).start();
    }

    /** Back to ready for the next sweep. */
    void finishPanorama() {
        // Resets the sweep and stitch state, then wakes any waiters on the queue. Message 4 goes
        // through the looper, so MainHandler handles it after this method returns.
        panoramaState = 0;
        progressRunning = false;
        cancelStitch = false;
        synchronized (panorama) {
            panorama.running = false;
            panorama.notifyAll();
        }
        handler.sendEmptyMessage(4);
    }

    void resetPanoramaUi() {
        progressView.reset();
        hintView.setVisibility(View.GONE);
        showControls();
    }

    int getOrientation() {
        return captureOrientation;
    }

    Uri saveImage(byte[] jpeg, int width, int height, int rotation) {
        // One timestamp both names the file and dates the record.
        long now = System.currentTimeMillis();
        String title = CameraUtil.createJpegName(now);
        String path = CameraStorage.getJpegPath(title);
        // The parent folder is created if it is missing.
        new File(path).getParentFile().mkdirs();
        CameraStorage.writeFile(path, jpeg);
        Uri uri = CameraStorage.insertImageRecord(activity.getContentResolver(), title, now,
                rotation, path, width, height);
        // Only a record that was inserted becomes the target of openResult.
        if (uri != null) {
            clickTarget = uri;
        }
        return uri;
    }

    void openResult() {
        try {
            // With no app to view the JPEG, the error is only logged.
            activity.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(clickTarget,
                    "image/jpeg"));
        } catch (ActivityNotFoundException e) {
            android.util.Log.e("CAM_VideoModule", "No viewer for " + clickTarget, e);
        }
    }

    void applyValue(int value) {
        controlValue = value;
    }

    /** Ends the sweep; the quick result is decoded next (ThumbnailDecodeThread). */
    void stopCapture() {
        // With no sweep running there is nothing to stop, so onPause and repeated calls do
        // nothing.
        if (panoramaState == 0) {
            return;
        }
        panoramaState = 0;
        hintView.setVisibility(View.GONE);
        // The decode runs on its own thread.
        new ThumbnailDecodeThread(this).start();
    }

    /**
     * Sweep progress: the offset (pixels, 160 = end of the sweep) fills the bar in the direction
     * of the sweep; a fast pan (rate over half a quarter preview a frame) shows a warning.
     */
    void updateProgress(float sumX, float sumY, float lastX, float lastY) {
        // The larger of the two last offsets picks the axis, and its sign picks the direction.
        // Example: lastX −80 and lastY 10 give −80, so the bar fills from the right to 80 × 100 /
        // 160 = 50.
        float last = Math.abs(lastX) >= Math.abs(lastY) ? lastX : lastY;
        progressView.setRightIncreasing(last >= 0);
        progressView.setProgress((int) (Math.abs(last) * 100 / 160));
        // Example: sumX 4 / 6.67 ≈ 0.6 shows the warning; sumX 3 gives 0.45 and hides it.
        boolean tooFast = Math.max(sumX / scaleX, sumY / scaleY) > 0.5f;
        hintView.setVisibility(tooFast ? View.VISIBLE : View.GONE);
    }

    /** Frees the mosaic's frames once no stitch uses them. */
    void resetMosaic() {
        // Blocks until any holder releases the lock. The release in finally returns the permit
        // even if reset throws.
        captureLock.acquire();
        try {
            panorama.mosaic.reset();
        } finally {
            captureLock.release();
        }
    }

    void showControls() {
        activity.showShutterButtons();
        modeDial.setVisibility(View.VISIBLE);
    }

    /** Size of the tracked source image. */
    void setPreviewSize(int width, int height) {
        // Stored in the queue for UiHandler's message 1 and applied to the mosaic now.
        panorama.previewWidth = width;
        panorama.previewHeight = height;
        panorama.mosaic.setSourceSize(width, height);
    }
}
