/*
 * Clears PieMenu's swipe reference when that animation ends, then asks the menu to update.
 */
package com.solronia.camera.ui2;

import android.view.animation.Animation;

/**
 * Drops the finished highlight swipe so the menu draws at rest.
 */
final class SwipeListener implements Animation.AnimationListener {
    final PieMenu pie;

    SwipeListener(PieMenu pie) {
        this.pie = pie;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Clears the reference only when the ending animation is still the current one, so a newer
        // swipe started meanwhile is kept.
        if (pie.mSwipeAnim == animation) {
            pie.mSwipeAnim = null;
        }
        pie.update();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
