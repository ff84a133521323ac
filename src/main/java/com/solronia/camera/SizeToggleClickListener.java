/*
 * Chooses the direction from modeDial's scaleX: exactly 1.0 takes the expand path, and any other
 * value takes the collapse path. Each path starts a translation animation together with a 500 ms
 * overshooting float animation on "size".
 */
package com.solronia.camera;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.OvershootInterpolator;

/**
 * Toggles modeDial between its resting place and the center of the clicked view's parent.
 */
final class SizeToggleClickListener implements android.view.View.OnClickListener {
    final VideoModule controller;
    SizeToggleClickListener(VideoModule videomodule) {
        super();
        controller = videomodule;
    }

    @Override
    public final void onClick(View view) {
        View rowview = (View) view.getParent();
        if (controller.modeDial.getScaleX() == 1.0f) {
            // This offset moves the clicked view's center to its parent's center, using integer
            // halves. A parent 1080 wide with a view 200 wide at x 40 gives 540 - 100 - 40 = 400.
            float deltaX = rowview.getWidth() / 2 - view.getWidth() / 2 - view.getX();
            float deltaY = rowview.getHeight() / 2 - view.getHeight() / 2 - view.getY();
            controller.modeDial.animate().translationX(deltaX).translationY(deltaY);
            // Animating "size" relies on modeDial having a setSize(float) setter.
            ObjectAnimator animator = ObjectAnimator.ofFloat(controller.modeDial, "size", new float[] {
                    0.0f, 1.0f
                });
            // Overshoot lets size pass the end value briefly before it settles.
            animator.setInterpolator(new OvershootInterpolator());
            animator.setDuration(500L);
            animator.start();
        } else {
            // Collapse always starts size from 1 and returns the translation to 0.
            controller.modeDial.animate().translationX(0.0f).translationY(0.0f);
            ObjectAnimator animator = ObjectAnimator.ofFloat(controller.modeDial, "size", new float[] {
                    1.0f, 0.0f
                });
            animator.setInterpolator(new OvershootInterpolator());
            animator.setDuration(500L);
            animator.start();
        }
    }
}
