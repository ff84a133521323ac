/*
 * Turns an autofocus result into the focus manager's next step. The elapsed focus time is
 * recorded, a focusing module returns to idle, and the result becomes success (3) or failure (4).
 * When a capture was waiting on the focus (state 2, set by PhotoModule.focusThenCapture), the
 * picture is taken at once; in state 1, exposure may be locked. PhotoModule.onFocusStarted
 * registers a new instance for each run.
 */
package com.solronia.camera;

import android.util.Log;

final class PhotoAutoFocusCallback implements AutoFocusCallback {
    final PhotoModule module;

    PhotoAutoFocusCallback(final PhotoModule module) {
        this.module = module;
    }

    @Override
    public final void onAutoFocus(final boolean focused) {
        // Results that arrive after pause are dropped.
        if (this.module.isPaused) {
            return;
        }
        // Focus time in ms, measured from focusStartTime.
        this.module.autoFocusTime = System.currentTimeMillis() - this.module.focusStartTime;
        Log.v("CAM_PhotoModule", "mAutoFocusTime = "
                + this.module.autoFocusTime + "ms:" + focused);
        // Called before the focus manager changes, so the module leaves state 2 whatever the
        // result.
        PhotoModule.onAutoFocusDone(this.module);
        final FocusManager focusManager = this.module.focusManager;
        // The button state is read once, before any state changes.
        final boolean camerabutton = this.module.captureButton.isPressed();
        // state 3 marks a successful focus, state 4 a failed one
        if (focusManager.mState == 2) {
            if (focused) {
                focusManager.mState = 3;
            } else {
                focusManager.mState = 4;
            }
            focusManager.updateFocusIndicator();
            // From state 2, capture happens right after the result, whether focus succeeded or
            // failed.
            focusManager.capture();
        } else if (focusManager.mState == 1) {
            if (focused) {
                focusManager.mState = 3;
            } else {
                focusManager.mState = 4;
            }
            focusManager.updateFocusIndicator();
            // If there are no focus areas, nothing is pending, or the area is already set,
            // exposure locks only while the capture button is held. Otherwise message 0 is delayed
            // by focusTime ms and exposure locks.
            if (focusManager.mFocusAreas == null || focusManager.focusTime <= 0 || focusManager.mFocusAreaSet) {
                if (camerabutton) {
                    focusManager.lockExposure();
                }
            } else {
                // Message 0 goes to the focus manager's own handler, and PhotoModule.onPause
                // removes it.
                focusManager.mHandler.sendEmptyMessageDelayed(0, focusManager.focusTime);
                focusManager.lockExposure();
            }
        }
    }
}
