package com.solronia.camera.ui2;

import android.view.animation.Animation;

/**
 * Drops the finished opening zoom so the menu draws at rest.
 */
final class OpenListener implements Animation.AnimationListener {
    final PieMenu pie;

    OpenListener(PieMenu pie) {
        this.pie = pie;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (pie.mCloseAnim == animation) {
            pie.mCloseAnim = null;
        }
        pie.update();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
