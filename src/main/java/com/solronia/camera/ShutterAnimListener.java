/*
 * Ends the shutter's show animation by starting a 67 ms settle to scale 1 and alpha 0.8; the
 * listener is cleared first so the end of the settle does not run this again.
 */
package com.solronia.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * After the show animation's overshoot the button settles at scale 1 and alpha 0.8.
 */
final class ShutterAnimListener extends AnimatorListenerAdapter {
    final CameraActivity activity;
    final ShutterButton button;

    ShutterAnimListener(CameraActivity activity, ShutterButton button) {
        this.activity = activity;
        this.button = button;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        button.animate().setListener(null).scaleX(1.0f).scaleY(1.0f).alpha(0.8f).setDuration(67);
    }
}
