/*
 * Keeps the bounds given by layout, the visibility flag and the owning overlay. draw forwards to
 * onDraw only while visible, and setVisible invalidates the overlay's view at once. Until
 * setOverlay is called, update does nothing, so a visibility change then waits for the next draw.
 * Touch handling and dirty checks default to false for subclasses to override.
 */
package com.solronia.camera.ui2;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.view.MotionEvent;

/**
 * OverlayRenderer provides an abstract class for elements that can be drawn on the onscreen UI.
 * Subclasses implement #onDraw and may override #layout to place themselves within the
 * containing RenderOverlay.
 *
 */
public abstract class OverlayRenderer implements Renderable {
    protected int left;
    protected int right;
    protected int top;
    protected int bottom;
    protected boolean visible;

    protected RenderOverlay overlay;

    @Override
    public boolean handlesTouch() {
        return false;
    }

    public final int getHeight() {
        return bottom - top;
    }

    public final int getWidth() {
        return right - left;
    }

    public boolean isDirty() {
        return false;
    }

    public final boolean isVisible() {
        return visible;
    }

    @Override
    public void layout(final int l, final int t, final int r, final int b) {
        left = l;
        right = r;
        top = t;
        bottom = b;
    }

    @Override
    @SuppressLint("WrongCall")
    public final void draw(final Canvas canvas) {
        // A hidden renderer draws nothing, so onDraw implementations need no visibility check of
        // their own.
        if (visible) {
            onDraw(canvas);
        }
    }

    public abstract void onDraw(Canvas canvas);

    @Override
    public boolean onTouchEvent(final MotionEvent evt) {
        return false;
    }

    @Override
    public final void setOverlay(final RenderOverlay overlay) {
        this.overlay = overlay;
    }

    public final void setVisible(final boolean visible) {
        this.visible = visible;
        update();
    }

    protected final void update() {
        if (overlay != null) {
            overlay.view.invalidate();
        }
    }
}
