/*
 * Animator listener made by RevealAnimators.createCircularReveal. On start it puts the view on a
 * hardware layer from API 17 on and a software layer before; on end it restores the layer type
 * saved at creation, turns off outline clipping, moves the reveal center to the origin and
 * repaints the saved rectangle. The view is held weakly and each callback does nothing once it is
 * collected. A cancel is followed by onAnimationEnd, so the end cleanup runs after a cancel as
 * well.
 */
package com.solronia.camera.ui2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;

import java.lang.ref.WeakReference;

final class RevealAnimatorListener extends AnimatorListenerAdapter {
    /**
     * Weak, so a running animation does not keep the view alive.
     */
    final WeakReference viewRef;
    final int layerType;
    final Rect hitRect;

    RevealAnimatorListener(WeakReference viewRef, int layerType, Rect hitRect) {
        super();
        this.viewRef = viewRef;
        this.layerType = layerType;
        this.hitRect = hitRect;
    }

    /**
     * Left empty because the end callback, which follows any cancel, does the cleanup.
     */
    @Override
    public final void onAnimationCancel(Animator animation) {
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public final void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        // The same object is used both as a RevealView and as a View.
        RevealView r = (RevealView) viewRef.get();
        if (r != null) {
            ((View) r).setLayerType(layerType, null);
            r.setClipOutlines(false);
            r.setRevealCenter(0.0f, 0.0f);
            r.invalidate(hitRect);
        }
    }

    @Override
    public final void onAnimationRepeat(Animator animation) {
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public final void onAnimationStart(Animator animation) {
        super.onAnimationStart(animation);
        View view = (View) viewRef.get();
        if (view == null) {
            return;
        }
        // Hardware layer from API 17 on, software layer before.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }
}
