/*
 * The contract between RenderOverlay and what it draws. The overlay calls setOverlay when adding a
 * renderer, layout with its full size, and draw on every frame in add order. onTouchEvent is
 * called only through dispatchTouchTo.
 */
package com.solronia.camera.ui2;

import android.graphics.Canvas;
import android.view.MotionEvent;

/**
 * An element drawn by a RenderOverlay. The overlay lays it out over its whole area, draws it and
 * hands it touches when it is interactive.
 */
public interface Renderable {
    boolean handlesTouch();

    void layout(int left, int top, int right, int bottom);

    void draw(Canvas canvas);

    boolean onTouchEvent(MotionEvent event);

    void setOverlay(RenderOverlay overlay);

    /** The overlay hands its rotation to every renderer; by default it is ignored. */
    default void setRotation(int rotation, int orientation) {
    }
}
