/*
 * Only the end of the pie's show animation matters here. The pie's reference to that animation is
 * cleared if it still points to it, and the menu is updated either way.
 */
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
        // A newer show animation may have replaced this one, and that one is left in place.
        if (pie.mShowAnim == animation) {
            pie.mShowAnim = null;
        }
        pie.update();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
