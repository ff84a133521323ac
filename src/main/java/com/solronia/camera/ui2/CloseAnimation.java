/*
 * Applies no transformation itself; it only records the interpolated time, 0 to 1, in mProgress
 * for other code to read.
 */
package com.solronia.camera.ui2;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Progress 0 to 1 of the menu's opening zoom.
 */
final class CloseAnimation extends Animation {
    final PieMenu pie;
    float mProgress;

    CloseAnimation(PieMenu pie) {
        this.pie = pie;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        mProgress = interpolatedTime;
    }
}
