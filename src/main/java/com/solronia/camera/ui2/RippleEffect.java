package com.solronia.camera.ui2;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Paint;
import android.view.View;

import java.lang.ref.WeakReference;

/** Holds the state of a ripple animation on a view. */
public final class RippleEffect {

    /**
     * Weak so a pending ripple does not keep a detached view alive; get() may return null.
     */
    WeakReference targetView; // weak reference to the target view.
    private float density;

    ObjectAnimator animator;

    /*package*/ float touchX; // animation parameters
    /*package*/ float touchY; // animation parameters
    /*package*/ float baseRadius;
    /*package*/ volatile float radius;
    /*package*/ boolean outside;
    /*package*/ boolean animating = false; // animation guard
    /*package*/ Paint overlayPaint;

    RippleEffect(Context context, View target) {
        density = context.getResources().getDisplayMetrics().density;
        targetView = new WeakReference(target);
        overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Alpha 30 of 255 draws the overlay at about 12% opacity.
        overlayPaint.setAlpha(30);
    }

    final int getMinRadius() {
        // 50 dp in pixels, rounded to nearest: density 1.5 gives 75, density 2 gives 100.
        return (int) (50 * density + 0.5f);
    }

    /**
     * Each change redraws the target view, if it still exists.
     */
    public final void setRadius(float radius) {
        this.radius = radius;
        View view = (View) targetView.get();
        if (view != null) view.invalidate();
    }
}
