/*
 * Turns a single child through view properties rather than in drawing code. setOrientation stores
 * the normalized angle and asks for a new layout. Measuring swaps the specs given to the child at
 * 90 and 270 and reports the child's size back swapped. Layout turns the child about its top-left
 * corner and then translates it. The animation flag is not used.
 */
package com.solronia.camera.ui2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Holds one child turned by -orientation degrees; at 90 and 270 the child gets this layout's
 * height as its width and the other way round.
 */
public class RotateLayout extends ViewGroup implements Rotatable {
    private int orientation;

    public RotateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Only the first child is used. The 0,0 pivot is what the translations in onLayout are
        // measured from.
        View child = getChildAt(0);
        child.setPivotX(0);
        child.setPivotY(0);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        View child = getChildAt(0);
        boolean swap = orientation == 90 || orientation == 270;
        if (swap) {
            measureChild(child, heightSpec, widthSpec);
            // A child measured 300 wide and 500 high under the swapped specs makes this layout 500
            // wide and 300 high, each limited by its own spec.
            setMeasuredDimension(resolveSize(child.getMeasuredHeight(), widthSpec),
                    resolveSize(child.getMeasuredWidth(), heightSpec));
        } else {
            measureChild(child, widthSpec, heightSpec);
            setMeasuredDimension(resolveSize(child.getMeasuredWidth(), widthSpec),
                    resolveSize(child.getMeasuredHeight(), heightSpec));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View child = getChildAt(0);
        int w = r - l;
        int h = b - t;
        // The child turns around its top-left corner, then moves back into this layout's box.
        child.setRotation(-orientation);
        switch (orientation) {
            case 90:
                child.layout(0, 0, h, w);
                child.setTranslationX(0);
                child.setTranslationY(w);
                break;
            // At 180 degrees the turned child lies above and to the left of the origin, so moving
            // it by w and h puts it back over the box.
            case 180:
                child.layout(0, 0, w, h);
                child.setTranslationX(w);
                child.setTranslationY(h);
                break;
            case 270:
                child.layout(0, 0, h, w);
                child.setTranslationX(h);
                child.setTranslationY(0);
                break;
            // Any other angle gets no translation. At 0 the child sits unturned, filling the
            // layout.
            default:
                child.layout(0, 0, w, h);
                child.setTranslationX(0);
                child.setTranslationY(0);
                break;
        }
    }

    @Override
    public void setOrientation(int orientation, boolean animation) {
        // Normalized the same way as in RotateImageView, so -90 gives 270.
        orientation = orientation >= 0 ? orientation % 360 : orientation % 360 + 360;
        if (this.orientation == orientation) {
            return;
        }
        this.orientation = orientation;
        // requestLayout reruns onMeasure and onLayout, which apply the new angle at once, with
        // nothing animated.
        requestLayout();
    }
}
