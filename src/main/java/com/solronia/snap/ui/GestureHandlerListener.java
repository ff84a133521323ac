/*
 * Callbacks that GestureHandler invokes; most boolean results become the handler's own return
 * values for the touch.
 */
package com.solronia.snap.ui;

import android.view.MotionEvent;

/**
 * Receives the gestures GestureHandler recognises on an image view.
 */
public interface GestureHandlerListener {
    /**
     * GestureHandler always passes a bias of 0.
     */
    boolean onDragOffset(float dx, float dy, float bias);

    boolean onTapGesture(float x, float y);

    boolean onScaleGesture(float scaleFactor, float focusX, float focusY);

    void onScaleChanged(float scale);

    boolean onSingleTap(float x, float y);

    /**
     * GestureHandler ignores this result.
     */
    boolean onDownTouch(float x, float y);

    void onEditStart();

    void onEditEnd();

    void onEditReset();

    boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
}
