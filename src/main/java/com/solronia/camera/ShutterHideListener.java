/*
 * Hides both the photo and the video shutter once the hide animation ends. INVISIBLE leaves them
 * laid out but undrawn, so the shutter row keeps its size.
 */
package com.solronia.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * At the end of the hide animation both shutter buttons become invisible.
 */
final class ShutterHideListener extends AnimatorListenerAdapter {
    final CameraActivity activity;

    ShutterHideListener(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        activity.sShutterButton.setVisibility(View.INVISIBLE);
        activity.sVideoShutterButton.setVisibility(View.INVISIBLE);
    }
}
