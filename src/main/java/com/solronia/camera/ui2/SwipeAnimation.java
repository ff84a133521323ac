/*
 * Interpolates linearly between two floats as an Android Animation and keeps the current value in
 * mProgress for the menu to read when drawing; it moves nothing on screen itself.
 */
package com.solronia.camera.ui2;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * A value running from one end to the other: the highlight's angle, or a submenu's progress.
 */
final class SwipeAnimation extends Animation {
    final PieMenu pie;
    final float from;
    final float to;
    float mProgress;

    SwipeAnimation(PieMenu pie, float from, float to) {
        this.pie = pie;
        this.from = from;
        this.to = to;
        // Starts at from, so a read before the first frame sees the start value.
        this.mProgress = from;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Example: from 0 and to 90 at interpolatedTime 0.5 give 45.
        mProgress = from + (to - from) * interpolatedTime;
    }
}
