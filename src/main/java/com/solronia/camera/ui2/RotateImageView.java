/*
 * setOrientation turns the requested angle into 0 to 359, then either jumps there or records a
 * start angle, start time, direction and end time. onDraw works out the current angle from the
 * animation clock each frame and keeps invalidating until the end time has passed. Drawing centres
 * the drawable's bounds in the padded area, turns them, and shrinks them to fit, without using
 * ImageView's own image matrix.
 */
package com.solronia.camera.ui2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

/**
 * An image drawn turned by -degree; a new orientation is reached the short way at 270 degrees per
 * second when animated.
 */
public class RotateImageView extends ImageView implements Rotatable {
    protected int currentDegree;
    protected int targetDegree;
    protected int startDegree;
    protected long animationStartTime;
    protected long animationEndTime;
    protected boolean clockwise;

    public RotateImageView(Context context) {
        super(context);
    }

    public RotateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOrientation(int degree, boolean animation) {
        // Java's % keeps the sign, so -90 becomes -90 + 360 = 270, and 450 becomes 90.
        degree = degree >= 0 ? degree % 360 : degree % 360 + 360;
        // targetDegree starts at 0, so a first call with 0 or 360 changes nothing and does not
        // redraw.
        if (degree == targetDegree) {
            return;
        }
        targetDegree = degree;
        if (animation) {
            startDegree = currentDegree;
            animationStartTime = AnimationUtils.currentAnimationTimeMillis();
            // This takes the shorter way round. From 350 to 10, diff is -340 + 360 = 20, turning
            // clockwise; from 10 to 350 it is 340 - 360 = -20.
            int diff = targetDegree - currentDegree;
            if (diff < 0) {
                diff += 360;
            }
            if (diff > 180) {
                diff -= 360;
            }
            clockwise = diff >= 0;
            // Duration grows with the angle: 90 degrees take 90 * 1000 / 270 = 333 ms, and 180
            // degrees take 666 ms.
            animationEndTime = animationStartTime + Math.abs(diff) * 1000 / 270;
        } else {
            currentDegree = targetDegree;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable d = getDrawable();
        if (d == null) {
            // With no drawable or empty bounds there is nothing to draw, which also keeps the
            // scale ratio below from dividing by zero.
            return;
        }
        Rect b = d.getBounds();
        int w = b.right - b.left;
        int h = b.bottom - b.top;
        if (w == 0 || h == 0) {
            return;
        }
        if (currentDegree != targetDegree) {
            long time = AnimationUtils.currentAnimationTimeMillis();
            if (time < animationEndTime) {
                int deltaTime = (int) (time - animationStartTime);
                // For example, 200 ms into a counter-clockwise turn from 0, this gives 270 * -200
                // / 1000 = -54, which becomes 306.
                int degree = startDegree + 270 * (clockwise ? deltaTime : -deltaTime) / 1000;
                currentDegree = degree >= 0 ? degree % 360 : degree % 360 + 360;
                // Frames keep coming until the end time; the first frame after it lands exactly on
                // targetDegree.
                invalidate();
            } else {
                currentDegree = targetDegree;
            }
        }
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int width = getWidth() - left - getPaddingRight();
        int height = getHeight() - top - getPaddingBottom();
        canvas.save();
        // The origin moves to the centre of the padded area, so turning and scaling happen around
        // it.
        canvas.translate(left + width / 2, top + height / 2);
        canvas.rotate(-currentDegree);
        // Shrinks a drawable larger than the view to fit, keeping its aspect ratio.
        if (width < w || height < h) {
            float ratio = Math.min(width / (float) w, height / (float) h);
            canvas.scale(ratio, ratio);
        }
        // This shifts the drawable so its centre lands on the origin, allowing for bounds that do
        // not start at 0,0.
        canvas.translate(-w / 2 - b.left, -h / 2 - b.top);
        d.draw(canvas);
        canvas.restore();
    }
}
