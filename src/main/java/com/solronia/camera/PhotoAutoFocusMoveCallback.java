/*
 * Follows continuous-focus motion on the focus indicator. In focus state 0, the start of motion
 * shows the start animation and its end shows success; while faces are detected, the indicator is
 * cleared instead. mLocked keeps the previous motion value, so each transition draws only once.
 * PhotoModule.onFirstPreview installs this callback.
 */
package com.solronia.camera;

import android.annotation.TargetApi;

/**
 * setAutoFocusMoveCallback exists from API 16, and onFirstPreview installs this callback only
 * there.
 */
@TargetApi(16)
final class PhotoAutoFocusMoveCallback implements AutoFocusMoveCallback {
    final PhotoModule module;

    PhotoAutoFocusMoveCallback(final PhotoModule module) {
        this.module = module;
    }

    @Override
    public final void onAutoFocusMoving(final boolean moving) {
        final FocusManager focusManager = this.module.focusManager;
        // Nothing happens until the focus manager is ready.
        if (focusManager.mFocusReady) {
            // While faces are shown, the indicator is cleared instead of tracking focus motion.
            if (focusManager.mFaceView != null && focusManager.mFaceView.hasFaces()) {
                focusManager.mFocusIndicator.clear();
                return;
            }
            // Only in state 0. The indicator shows start when motion begins and success when it
            // stops. mLocked remembers the last motion.
            if (focusManager.mState == 0) {
                if (moving && !focusManager.mLocked) {
                    focusManager.mFocusIndicator.showStart();
                } else if (!moving && focusManager.mLocked) {
                    focusManager.mFocusIndicator.showSuccess(true);
                }
                focusManager.mLocked = moving;
            }
        }
    }
}
