/*
 * Base activity that sets up the shared camera state in onCreate and decides in onPostCreate
 * whether a module is attached. Host-bridge calls for resume, pause, stop, keys and input blocking
 * then reach abstract module hooks, and the resume, pause, key and resize paths first check that a
 * module is attached. A static list of live instances lets finishAll close them all; each instance
 * adds itself in onCreate and removes itself in onDestroy, along with the receivers it registered.
 * The licence check starts last in onCreate and answers through showLicense, which may start the
 * trial.
 */
package com.solronia.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.b.a.a.a.LicenseChecker;
import com.solronia.snap.R;
import com.solronia.snap.app.StateManager;
import com.solronia.snap.ui.GLRootView;
import com.solronia.snap.ui.PreviewView;

import java.util.ArrayList;

/**
 * Base of the camera activity: licence check and trial, the crash handler, the exit/finish
 * receivers, the host bridge (ActivityDelegate) and the state shared with the modules.
 */
public abstract class ActivityBase extends Activity {
    /** Broadcast that closes every camera activity (ExitReceiver). */
    static final String ACTION_EXIT = "com.solronia.snap.action.EXIT";
    /** Free space below which the storage hint warns, in bytes. */
    static final long LOW_STORAGE_THRESHOLD = 50000000L;

    /**
     * Holds every instance between onCreate and onDestroy; all access synchronizes on the list
     * itself.
     */
    private static final ArrayList<ActivityBase> sLiveActivities = new ArrayList<ActivityBase>();

    /**
     * Set by setInputBlocked; while it is true, handleKey drops every key.
     */
    boolean mInputDisabled;
    /** True once onCreate attached a module, so the module hooks may be called. */
    boolean initialized;
    /**
     * False between onResume and onPause; a paused activity is never camera-ready.
     */
    boolean paused;
    /**
     * While true, isCameraReady returns false and showLicense does not start another
     * TrialController.
     */
    boolean trialActive;
    boolean exitOnLicenseFailure;
    boolean isSilent;
    /** No renderer draws the capture animation, so it stays off. */
    boolean captureAnimationEnabled;
    Object cameraController;
    AlertDialog dialog;
    View fadingView;
    GLRootView renderView;
    View glRoot;
    PreviewView previewView;
    PreviewView cameraScreen;
    /**
     * Non-null only when previewView is a CameraStateHolder; it is then the same object as
     * previewView and cameraScreen.
     */
    CameraStateHolder preview;
    ActivityOrientationListener orientationManager;
    ActivityDelegate delegate;
    private StateManager stateManager;
    /**
     * Non-null only while a storage message is shown; onPause and refreshStorageHint cancel it and
     * drop it.
     */
    OnScreenHint storageHint;
    /**
     * Registered only for the secure capture action, so it stays null otherwise and onDestroy
     * skips it.
     */
    private FinishReceiver finishReceiver;
    private ExitReceiver exitReceiver;

    public ActivityBase() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CrashHandler.install(this);
        synchronized (sLiveActivities) {
            sLiveActivities.add(this);
        }
        // renderView and glRoot name the same GLRootView.
        renderView = new GLRootView(this);
        glRoot = renderView;
        // The delegate must exist before getPreviewView is called on it; previewView and
        // cameraScreen then name the same view.
        delegate = new ActivityDelegate(this);
        previewView = delegate.getPreviewView(this);
        cameraScreen = previewView;
        if (previewView instanceof CameraStateHolder) {
            preview = (CameraStateHolder) previewView;
        }

        exitReceiver = new ExitReceiver();
        // false maps to RECEIVER_NOT_EXPORTED on API 33 and later; this receiver is always
        // registered, so onDestroy unregisters it unconditionally.
        registerReceiver(exitReceiver, new IntentFilter(ACTION_EXIT), false);
        // A capture started from the lock screen must not outlive it.
        if (MediaStore.ACTION_IMAGE_CAPTURE_SECURE.equals(getIntent().getAction())) {
            finishReceiver = new FinishReceiver(this);
            // true maps to RECEIVER_EXPORTED, because the screen-off broadcast comes from the
            // system.
            registerReceiver(finishReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF), true);
        }

        // Started last, after the views and receivers exist; the callback object is handed this
        // activity.
        new LicenseChecker(this).checkAccess(new LicenseCallback(this));
    }

    /**
     * From API 33 a runtime receiver must say whether other apps may reach it.
     */
    private void registerReceiver(BroadcastReceiver receiver, IntentFilter filter, boolean system) {
        // Below API 33 the flag is dropped and the two-argument overload is used.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, system ? RECEIVER_EXPORTED : RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Only a CameraActivity whose sModule is already set counts as initialized; any other
        // subclass stays false, so the hooks gated on it never run.
        initialized = this instanceof CameraActivity && ((CameraActivity) this).sModule != null;
        View content = findViewById(R.id.main_content);
        if (content != null) {
            content.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                        int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int width = right - left;
                    int height = bottom - top;
                    // Only a real size change is forwarded. A rotation from 1080x1920 to 1920x1080
                    // calls onSizeChanged(1920, 1080); a relayout at the same 1080x1920 does not.
                    if (initialized && (width != oldRight - oldLeft || height != oldBottom - oldTop)) {
                        onSizeChanged(width, height);
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
    }

    @Override
    public void onPause() {
        // The activity is marked paused and the hint is cancelled before super.onPause, so
        // isCameraReady is already false while the pause completes.
        paused = true;
        if (storageHint != null) {
            storageHint.cancel();
            storageHint = null;
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // After it leaves the list, a later finishAll no longer includes this instance.
        synchronized (sLiveActivities) {
            sLiveActivities.remove(this);
        }
        unregisterReceiver(exitReceiver);
        if (finishReceiver != null) {
            unregisterReceiver(finishReceiver);
        }
        // A dialog that is still showing is dismissed so it does not outlive the activity.
        if (dialog != null) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Finishes every live camera activity.
     */
    static void finishAll() {
        ArrayList<ActivityBase> activities;
        // The list is copied under the lock and each activity is finished outside it. Removals
        // from the list therefore cannot disturb the loop, and finish never runs while the lock is
        // held.
        synchronized (sLiveActivities) {
            activities = new ArrayList<ActivityBase>(sLiveActivities);
        }
        for (ActivityBase activity : activities) {
            activity.finish();
        }
    }

    public StateManager getStateManager() {
        // Created on the first call and kept for the activity's life; this check is not
        // synchronized.
        if (stateManager == null) {
            stateManager = new StateManager();
        }
        return stateManager;
    }

    /**
     * The licence was refused: the trial nag runs (once) on the UI thread.
     */
    void showLicense() {
        // The check runs on the UI thread, where isFinishing, trialActive and initialized are
        // read.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Without a module (permissions still asked) the instance is about to restart;
                // the restarted one runs its own check.
                if (!isFinishing() && !trialActive && initialized) {
                    new TrialController(ActivityBase.this).start();
                }
            }
        });
    }

    // Host bridge (ActivityDelegate) calls: a host page's lifecycle, keys and input blocking. The
    // activity's own lifecycle reaches the module through CameraActivity's before/after calls.

    void handleResume() {
        // Host resumes and pauses are ignored until a module is attached.
        if (initialized) {
            onResumeModule();
        }
    }

    void handlePause() {
        if (initialized) {
            onPauseModule();
        }
    }

    void handleStop() {
        // A stop becomes onIdle only when the subclass reports the module idle. Unlike resume and
        // pause, this path does not check initialized.
        if (isModuleIdle()) {
            onIdle();
        }
    }

    boolean isCameraReady() {
        return initialized && !paused && !trialActive;
    }

    /**
     * A key from the host, delivered as a key-down; returns whether it was handled.
     */
    boolean handleKey(int keyCode, int repeatCount) {
        if (mInputDisabled || !initialized) {
            return false;
        }
        // A synthetic key-down with both times set to now and the host's repeat count, passed
        // through onKeyDown so overrides of it also see host keys.
        long now = SystemClock.uptimeMillis();
        return onKeyDown(keyCode,
                new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, repeatCount));
    }

    void setInputBlocked(boolean blocked) {
        // Blocking also turns the delegate's listener off, and unblocking turns it back on.
        mInputDisabled = blocked;
        delegate.setListenerEnabled(!blocked);
    }

    /**
     * A picture (or panorama) was saved at uri: the host is told its content changed.
     */
    void notifyNewPicture(boolean isVideo, Uri uri) {
        refreshUi();
    }

    void refreshUi() {
        delegate.notifyListenerChanged();
    }

    /**
     * Shows a hint while storage is missing, being checked or nearly full; hides it otherwise.
     */
    void refreshStorageHint() {
        // Example: -2 shows preparing_storage, -1 shows no_storage, 30,000,000 shows storage_low,
        // and 60,000,000 hides the hint. The -2 test must come before the general negative test.
        long space = CameraStorage.getAvailableSpace(this);
        String message = null;
        if (space == -2L) {
            message = getString(R.string.preparing_storage);
        } else if (space < 0L) {
            message = getString(R.string.no_storage);
        } else if (space < LOW_STORAGE_THRESHOLD) {
            message = getString(R.string.storage_low);
        }
        if (message != null) {
            // The hint and its TextView are made once and reused, so a later refresh only changes
            // the text.
            if (storageHint == null) {
                storageHint = new OnScreenHint(this);
                storageHint.view = new TextView(this);
            }
            ((TextView) storageHint.view).setText(message);
            // The hint is shown by posting its showTask to the hint's handler, not by running it
            // here.
            storageHint.mHandler.post(storageHint.showTask);
        } else if (storageHint != null) {
            storageHint.cancel();
            storageHint = null;
        }
    }

    // Hooks of the subclass.

    public abstract boolean isModuleMode();

    protected abstract boolean isModuleIdle();

    public abstract void onPauseModule();

    public abstract void onIdle();

    public abstract void onResumeModule();

    protected abstract void onSizeChanged(int width, int height);

    /**
     * Empty defaults, so a subclass overrides only the ones it needs.
     */
    protected void restoreBase() {
    }

    public void onVisibleBase() {
    }

    protected void onShutterVisibilityChanged(boolean visible) {
    }
}
