/*
 * Runs when the overlay's fade-out animation ends, and leaves the pie closed and hidden with its
 * overlay fully opaque again, ready to be shown next time.
 */
package com.solronia.camera.ui2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * After the overlay has faded out, closes the menu and makes the overlay opaque again.
 */
final class FadeListener extends AnimatorListenerAdapter {
    final PieMenu pie;

    FadeListener(PieMenu pie) {
        this.pie = pie;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // The overlay's property animator keeps its listener for later animations, so it is
        // cleared first; otherwise any later fade would close the menu again.
        pie.overlay.animate().setListener(null);
        pie.popMenu();
        pie.setShown(false);
        pie.overlay.setAlpha(1f);
    }
}
