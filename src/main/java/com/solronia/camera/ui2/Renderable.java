package com.solronia.camera.ui2;

import android.graphics.Canvas;
import android.view.MotionEvent;

/**
 * An element drawn by a RenderOverlay. The overlay lays it out over its whole area, draws it and
 * hands it touches when it is interactive.
 */
public interface Renderable {
    boolean handlesTouch();

    /** Renderers written against this name override it; by default it is handlesTouch. */
    default boolean isInteractive() {
        return handlesTouch();
    }

    void layout(int left, int top, int right, int bottom);

    void draw(Canvas canvas);

    boolean onTouchEvent(MotionEvent event);

    void setOverlay(RenderOverlay overlay);

    /** The overlay calls this one; renderers written against setOrientation get it forwarded. */
    default void setRotation(int rotation, int orientation) {
        setOrientation(rotation, orientation);
    }

    default void setOrientation(int rotation, int orientation) {
    }
}
