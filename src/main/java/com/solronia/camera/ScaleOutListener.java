/*
 * When the view's animation ends, hides it and restores full alpha and unit scale so a later show
 * starts at normal size; the other callbacks do nothing.
 */
package com.solronia.camera;

import android.animation.Animator;
import android.view.View;

final class ScaleOutListener implements Animator.AnimatorListener {
    final PhotoModule module;
    final View view;

    ScaleOutListener(final PhotoModule module, final View view) {
        this.module = module;
        this.view = view;
    }

    @Override
    public final void onAnimationCancel(final Animator animation) {
    }

    @Override
    public final void onAnimationEnd(final Animator animation) {
        this.view.setVisibility(View.GONE);
        this.view.setAlpha(1f);
        this.view.setScaleX(1f);
        this.view.setScaleY(1f);
        // Removing the listener stops later animations on this view from hiding it.
        this.view.animate().setListener(null);
    }

    @Override
    public final void onAnimationRepeat(final Animator animation) {
    }

    @Override
    public final void onAnimationStart(final Animator animation) {
    }
}
