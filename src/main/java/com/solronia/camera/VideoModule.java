package com.solronia.camera;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solronia.camera.ui2.PasmView;

import java.util.concurrent.Semaphore;

/**
 * The panorama module, entered through CameraActivity.switchToModule. For now it holds what
 * CameraActivity and the panorama helpers call; no capture is started yet (no mosaic is set).
 */
final class VideoModule implements CameraModule {
    /**
     * Held while the final stitch runs, so a pause does not free the mosaic under it.
     */
    static final class CaptureLock extends Semaphore {
        CaptureLock() {
            super(1);
        }

        @Override
        public void acquire() {
            acquireUninterruptibly();
        }
    }

    /**
     * Handler of the capture UI; postMessage queues a message code.
     */
    static final class UiHandler extends Handler {
        void postMessage(int what) {
            sendEmptyMessage(what);
        }
    }

    static final class PanoramaUi {
        final UiHandler uiHandler = new UiHandler();
    }

    /**
     * Progress bar of the stitch; fills from the left or from the right.
     */
    static final class ProgressView extends ProgressBar {
        boolean rightIncreasing;

        ProgressView(CameraActivity activity) {
            super(activity, null, android.R.attr.progressBarStyleHorizontal);
            setMax(100);
        }

        void reset() {
            setProgress(0);
            rightIncreasing = false;
        }

        void setRightIncreasing(boolean rightIncreasing) {
            this.rightIncreasing = rightIncreasing;
        }
    }

    CameraActivity activity;
    MainHandler handler;
    volatile boolean paused = true;
    RotateDialogController dialogs;
    String titleId;
    String messageId;
    String buttonId;
    ProgressView progressDialog;
    volatile boolean progressRunning;
    boolean progressFlag;
    final Object progressLock = new Object();
    final ProcessQueue panorama = new ProcessQueue();
    PanoramaUi panoramaUi;
    int panoramaState;
    View preview;
    View previewSurface;
    Uri clickTarget;
    int smoothedOrientation;
    int displayOrientation;
    int orientation;
    final CaptureLock captureLock = new CaptureLock();
    boolean reverseOrientation;
    float scaleX = 1.0f;
    float scaleY = 1.0f;
    ModuleSettings settings;
    PasmView sizeView;
    TextView titleView;
    TextView altTitleView;
    int controlValue;

    public VideoModule() {
    }

    @Override
    public void onViewAttached(CameraActivity activity, View rootView, boolean quickCapture) {
        this.activity = activity;
        handler = new MainHandler(this);
        dialogs = new RotateDialogController(activity);
        settings = new ModuleSettings(activity);
        panoramaUi = new PanoramaUi();
        progressDialog = new ProgressView(activity);
    }

    @Override
    public void onPauseBeforeSuper() {
        paused = true;
        progressFlag = true;
    }

    @Override
    public void onPauseAfterSuper() {
    }

    @Override
    public void onResumeBeforeSuper() {
        paused = false;
    }

    @Override
    public void onResumeAfterSuper() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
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
        return activity.superDispatchTouchEvent(ev);
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onOrientationChanged(int orientation) {
        this.orientation = orientation;
        if (dialogs != null) {
            dialogs.setOrientation(orientation, true);
        }
    }

    @Override
    public void onUserInteraction() {
    }

    @Override
    public boolean onBackPressed() {
        return isBusy();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
    }

    @Override
    public void onShutterPressed() {
    }

    @Override
    public void onShutterReleased() {
    }

    @Override
    public void setPaused(boolean paused) {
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
        return !isBusy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    // Panorama steps called by the helpers.

    /**
     * Null: no mosaic, nothing to deliver.
     */
    ImageData getImageData(boolean hires) {
        return null;
    }

    void closePanorama() {
        synchronized (progressLock) {
            progressRunning = false;
            progressLock.notifyAll();
        }
        progressDialog.setVisibility(View.GONE);
    }

    void process(Bitmap bitmap) {
        progressDialog.setVisibility(View.VISIBLE);
        progressRunning = true;
    }

    /**
     * Runs off the UI thread.
     */
    void postRunnable(Runnable runnable) {
        new Thread(runnable).start();
    }

    void finishPanorama() {
        panoramaState = 0;
        progressRunning = false;
        progressFlag = false;
        handler.sendEmptyMessage(4);
    }

    void resetPanoramaUi() {
    }

    int getOrientation() {
        return (orientation + 360) % 360;
    }

    Uri saveImage(byte[] jpeg, int width, int height, int rotation) {
        long now = System.currentTimeMillis();
        String title = CameraUtil.createJpegName(now);
        String path = CameraStorage.getJpegPath(title);
        CameraStorage.writeFile(path, jpeg);
        clickTarget = CameraStorage.insertImageRecord(activity.getContentResolver(), title, now,
                rotation, path, width, height);
        return clickTarget;
    }

    void openVideo() {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(clickTarget,
                    "image/jpeg"));
        } catch (ActivityNotFoundException e) {
            android.util.Log.e("CAM_VideoModule", "No viewer for " + clickTarget, e);
        }
    }

    void applyValue(int value) {
        controlValue = value;
    }

    void stopCapture() {
        if (panoramaState == 0) {
            return;
        }
        panoramaState = 0;
        synchronized (panorama) {
            panorama.running = false;
            panorama.notifyAll();
        }
        new ThumbnailDecodeThread(this).start();
    }

    void updateProgress(float sumX, float sumY, float lastX, float lastY) {
    }

    void clearEncoder() {
        panorama.mosaic = null;
    }

    void showControls() {
        activity.showShutterButtons();
    }

    void setPreviewSize(int width, int height) {
        panorama.previewWidth = width;
        panorama.previewHeight = height;
    }
}
