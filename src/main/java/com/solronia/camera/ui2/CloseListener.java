/*
 * Clears mOpenAnim only while it is still the animation that ended, so a newer one started
 * meanwhile stays in place; update runs in either case.
 */
package com.solronia.camera.ui2;

import android.view.animation.Animation;

/**
 * Drops the finished submenu opening so the menu draws at rest.
 */
final class CloseListener implements Animation.AnimationListener {
    final PieMenu pie;

    CloseListener(PieMenu pie) {
        this.pie = pie;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (pie.mOpenAnim == animation) {
            pie.mOpenAnim = null;
        }
        pie.update();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
