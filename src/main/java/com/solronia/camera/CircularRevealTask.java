package com.solronia.camera;

import android.animation.Animator;
import android.view.Display;
import android.view.View;

import com.solronia.camera.ui2.RevealAnimators;
import com.solronia.camera.ui2.RevealPopup;

/**
 * Starts a circular reveal on the popup and marks revealPending.
 */
final class CircularRevealTask implements Runnable {
    final PhotoSettingsMenu owner;
    final int centerX;
    final int centerY;
    final Display display;
    final RevealPopup target;
    final int orientation;
    CircularRevealTask(PhotoSettingsMenu version, int left, int top, Display display1, RevealPopup revealpopup, int i) {
        super();
        owner = version;
        centerX = left;
        centerY = top;
        display = display1;
        target = revealpopup;
        orientation = i;
    }

    @Override
    public final void run() {
        // centerX is kept in top and centerY in left. The later calls take them in that order.
        int top = centerX;
        int left = centerY;
        int j = display.getWidth();
        // Before layout the width is 0. The touch point is then the origin and the display width
        // the radius.
        if (target.getWidth() != 0) {
            // Reveal from the corner nearest to the touch point
            int ad[] = {
                PhotoSettingsMenu.distanceSquared(target.getLeft(), target.getTop(), top, left), PhotoSettingsMenu.distanceSquared(target.getLeft(), target.getBottom(), top, left), PhotoSettingsMenu.distanceSquared(target.getRight(), target.getTop(), top, left), PhotoSettingsMenu.distanceSquared(target.getRight(), target.getBottom(), top, left)
            };
            // The corner with the smallest squared distance wins. Ties fall through to later
            // branches.
            if (ad[0] < ad[1] && ad[0] < ad[2] && ad[0] < ad[3]) {
                if (orientation == 0) {
                    top = target.getWidth();
                    left = 0;
                } else {
                    top = 0;
                    left = 0;
                }
            } else {
                if (ad[1] < ad[2] && ad[1] < ad[3]) {
                    left = target.getHeight();
                    top = 0;
                } else {
                    if (ad[2] < ad[3]) {
                        top = target.getWidth();
                        left = 0;
                    } else {
                        top = target.getWidth();
                        left = target.getHeight();
                    }
                }
            }
            // The radius is the popup diagonal, so the reveal covers it: 300x400 gives 500.
            j = (int)Math.hypot(target.getWidth(), target.getHeight());
        }
        Animator animator = RevealAnimators.createCircularReveal(target, top, left, 0.0F, j);
        owner.currentMenu.setAlpha(1.0F);
        owner.currentMenu.setVisibility(View.VISIBLE);
        animator.start();
        owner.revealPending = true;
    }
}
