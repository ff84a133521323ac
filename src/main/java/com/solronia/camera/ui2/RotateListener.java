/*
 * Listens to the pie's focus-result rotation. When it ends normally, the shared settle task is
 * posted on the overlay to run SETTLE_DELAY milliseconds later.
 */
package com.solronia.camera.ui2;

import android.view.animation.Animation;

/**
 * After the focus result has turned back, the ring settles (hides) a moment later; an end caused
 * by cancelAnimations (mAnimating) does not.
 */
final class RotateListener implements Animation.AnimationListener {
    static final long SETTLE_DELAY = 800;
    final PieMenu pie;

    RotateListener(PieMenu pie) {
        this.pie = pie;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (!pie.mAnimating) {
            // The delayed task can still be dropped with removeCallbacks on the same overlay, as
            // PieHandler's cancel message does.
            pie.overlay.postDelayed(pie.mSettleTask, SETTLE_DELAY);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
