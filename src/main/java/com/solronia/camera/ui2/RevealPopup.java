/*
 * The base of the settings popups. After inflation it finds the setting_list container and the
 * popup_title view, which subclasses fill in. The RevealView setters only store values and redraw,
 * and dispatchDraw reads them every frame. So an animator changing revealRadius grows the visible
 * circle frame by frame, once clipping is on and the center is set.
 */
package com.solronia.camera.ui2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solronia.snap.R;

/**
 * A settings popup that can be revealed by a growing circle: while clipOutlines is set, only the
 * circle of revealRadius around the reveal center is drawn.
 */
public class RevealPopup extends FrameLayout implements RevealView {
    public ViewGroup listView;
    public TextView titleView;
    private boolean clipOutlines;
    private float centerX;
    private float centerY;
    private float revealRadius;
    private final Path clipPath = new Path();

    public RevealPopup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Either view is null if the layout lacks the id; refreshChildren copes with a missing
        // listView.
        listView = (ViewGroup) findViewById(R.id.setting_list);
        titleView = (TextView) findViewById(R.id.popup_title);
    }

    /** Shows the current values again in the rows on screen. */
    public void refreshChildren() {
        if (listView == null) return;
        for (int i = 0; i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);
            // Only SettingItemView rows are refreshed. In a ListView these are just the rows
            // currently created.
            if (child instanceof SettingItemView) ((SettingItemView) child).refreshIndex();
        }
    }

    @Override
    public void setClipOutlines(boolean clip) {
        clipOutlines = clip;
        invalidate();
    }

    @Override
    public void setRevealCenter(float x, float y) {
        centerX = x;
        // This does not redraw by itself; the next radius change or clip toggle draws with the new
        // center.
        centerY = y;
    }

    @Override
    public void setRevealRadius(float radius) {
        revealRadius = radius;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (!clipOutlines) {
            super.dispatchDraw(canvas);
            return;
        }
        // Saving first lets restoreToCount remove the clip, so it does not carry over to later
        // drawing on the same canvas.
        int save = canvas.save();
        clipPath.reset();
        // The circle is rebuilt every frame from the current center and radius, so a radius of 0
        // shows none of the children.
        clipPath.addCircle(centerX, centerY, revealRadius, Path.Direction.CW);
        canvas.clipPath(clipPath);
        // dispatchDraw draws only the children, so the popup's own background is not clipped by
        // the circle.
        super.dispatchDraw(canvas);
        canvas.restoreToCount(save);
    }
}
