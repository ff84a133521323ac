/*
 * Builds a circular reveal animation for a view that is a RevealView. Clipping and the reveal
 * center are set at once, then an ObjectAnimator drives the view's revealRadius property from the
 * start radius to the end radius. The layer type and drawing rectangle read here are handed to
 * RevealAnimatorListener, which restores and repaints them at the end.
 */
package com.solronia.camera.ui2;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;

import java.lang.ref.WeakReference;

public final class RevealAnimators {

    private static final boolean hasLollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static Animator createCircularReveal(View view, int x, int y, float startRadius, float endRadius) {
        // Rejected before any view state is changed.
        if (!(view instanceof RevealView)) throw new IllegalArgumentException("Not RevealAnimator");

        // Take control of the whole animation.
        final RevealView revealView = (RevealView) view;
        revealView.setClipOutlines(true);
        revealView.setRevealCenter(x, y);
        final Rect hitRect = new Rect();
        // Captured at creation, in the view's own coordinates, so the end listener repaints this
        // area and restores this layer type.
        view.getDrawingRect(hitRect);
        final WeakReference viewRef = new WeakReference(revealView);
        // Read before the start callback changes it, so the end restores the type the view had.
        final int layerType = view.getLayerType();

        // ObjectAnimator finds setRevealRadius(float) on the view's class by reflection from this
        // name.
        ObjectAnimator animator = ObjectAnimator.ofFloat(revealView, "revealRadius",
                new float[]{startRadius, endRadius});

        animator.addListener(new RevealAnimatorListener(viewRef, layerType, hitRect));
        return animator;
    }
}
