/*
 * Starts a circular reveal of the settings popup from a touch point. When the popup has a width,
 * it picks the corner closest to the touch among the four values from distanceSquared and grows
 * the circle until it covers the whole popup. Otherwise it falls back to the touch point and the
 * display width. The owner's currentMenu is made visible before the animator starts, and
 * revealPending is set afterwards.
 */
package com.solronia.camera;

import android.animation.Animator;
import android.view.Display;
import android.view.View;

import com.solronia.camera.ui2.RevealAnimators;
import com.solronia.camera.ui2.RevealPopup;

final class CircularRevealTask implements Runnable {
    final PhotoSettingsMenu owner;
    final int centerX;
    final int centerY;
    final Display display;
    final RevealPopup target;
    final int orientation;
    CircularRevealTask(PhotoSettingsMenu menu, int x, int y, Display display, RevealPopup popup, int rotation) {
        super();
        owner = menu;
        centerX = x;
        centerY = y;
        this.display = display;
        target = popup;
        orientation = rotation;
    }

    @Override
    public final void run() {
        int x = centerX;
        int y = centerY;
        int radius = display.getWidth();
        // A width of 0 skips corner selection, so the reveal starts at the raw touch point with
        // the display width as its radius.
        if (target.getWidth() != 0) {
            // Reveal from the corner nearest to the touch point
            int distances[] = {
                PhotoSettingsMenu.distanceSquared(target.getLeft(), target.getTop(), x, y), PhotoSettingsMenu.distanceSquared(target.getLeft(), target.getBottom(), x, y), PhotoSettingsMenu.distanceSquared(target.getRight(), target.getTop(), x, y), PhotoSettingsMenu.distanceSquared(target.getRight(), target.getBottom(), x, y)
            };
            if (distances[0] < distances[1] && distances[0] < distances[2] && distances[0] < distances[3]) {
                if (orientation == 0) {
                    x = target.getWidth();
                    y = 0;
                } else {
                    x = 0;
                    y = 0;
                }
            } else {
                // Comparisons are strict, so ties fall through to later corners. If all four
                // values are equal, the bottom-right corner (width, height) is used.
                if (distances[1] < distances[2] && distances[1] < distances[3]) {
                    y = target.getHeight();
                    x = 0;
                } else {
                    if (distances[2] < distances[3]) {
                        x = target.getWidth();
                        y = 0;
                    } else {
                        x = target.getWidth();
                        y = target.getHeight();
                    }
                }
            }
            // The diagonal lets a circle from any corner cover the whole view. A 300x400 popup
            // gives a radius of 500.
            radius = (int)Math.hypot(target.getWidth(), target.getHeight());
        }
        Animator animator = RevealAnimators.createCircularReveal(target, x, y, 0.0F, radius);
        // Full alpha and VISIBLE are set before start so the growing circle is actually seen.
        owner.currentMenu.setAlpha(1.0F);
        owner.currentMenu.setVisibility(View.VISIBLE);
        animator.start();
        owner.revealPending = true;
    }
}
