/*
 * When its animation ends, hides the menu with setMenuVisible(false, true) and clears
 * revealPending. Unlike DelayedHideTask, it does not check activePopup.
 */
package com.solronia.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

final class ModeAnimationEndListener extends AnimatorListenerAdapter {
    final PhotoSettingsMenu owner;
    ModeAnimationEndListener(PhotoSettingsMenu menu) {
        super();
        owner = menu;
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        super.onAnimationEnd(animator);
        owner.photoModule.setMenuVisible(false, true);
        owner.revealPending = false;
    }
}
