/*
 * Lets reveal animators drive any view the same way: turn clipping on, place the center, then
 * animate the radius.
 */
package com.solronia.camera.ui2;

import android.graphics.Rect;

/**
 * A view that can draw itself clipped to a growing circle (RevealAnimators).
 */
public interface RevealView {
    void setClipOutlines(boolean clip);

    void setRevealCenter(float x, float y);

    /** Set by the "revealRadius" animator. */
    void setRevealRadius(float radius);

    /**
     * This matches View's own invalidate(Rect), so a View subclass satisfies it without more code.
     */
    void invalidate(Rect dirty);
}
