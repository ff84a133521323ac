/*
 * An Animation that writes an interpolated angle into the pie's mAnchorAngle on every frame.
 * Callers set mFrom and mTo before starting it.
 */
package com.solronia.camera.ui2;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns the focus ring's anchor angle from mFrom to mTo.
 */
final class OpenAnimation extends Animation {
    final PieMenu pie;
    float mFrom;
    float mTo;

    OpenAnimation(PieMenu pie) {
        this.pie = pie;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // The angle is truncated to whole degrees: going from 0 to 90, an interpolated time of 0.5
        // gives 45.
        pie.mAnchorAngle = (int) (mFrom + (mTo - mFrom) * interpolatedTime);
    }
}
