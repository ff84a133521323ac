/*
 * Feeds each touch event to a ScaleGestureDetector and, unless a pinch is in progress, to a
 * GestureDetector; both call back into this object, which forwards to a GestureHandlerListener.
 * onEditStart and onEditEnd bracket every touch sequence. A running scale, multiplied by each
 * pinch step and reset by a double tap, is reported through onScaleChanged.
 */
package com.solronia.snap.ui;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Turns touch events into drag, tap, fling and pinch callbacks. Drag deltas are the finger's
 * movement since the previous event.
 */
public class GestureHandler extends GestureDetector.SimpleOnGestureListener
        implements ScaleGestureDetector.OnScaleGestureListener {
    private final GestureHandlerListener listener;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    /**
     * The product of all pinch factors since the last double tap: factors 1.2 then 1.5 give 1.8.
     */
    private float scale = 1f;

    public GestureHandler(Context context, GestureHandlerListener listener) {
        this.listener = listener;
        this.gestureDetector = new GestureDetector(context, this);
        this.scaleDetector = new ScaleGestureDetector(context, this);
    }

    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Called before either detector sees the down event, so the listener is ready before
            // onDownTouch.
            listener.onEditStart();
        }
        boolean handled = scaleDetector.onTouchEvent(event);
        // While two fingers pinch, the gesture detector is skipped, so their movement is not also
        // reported as a drag or fling.
        if (!scaleDetector.isInProgress()) {
            handled |= gestureDetector.onTouchEvent(event);
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Runs after the detectors, so the last drag or tap arrives before onEditEnd.
            listener.onEditEnd();
        }
        return handled;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        listener.onDownTouch(e.getX(), e.getY());
        // Returning true marks the down event as handled, which a view needs in order to receive
        // the rest of the gesture.
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // distanceX/Y run from the new point to the old one; the listener wants the finger's delta.
        return listener.onDragOffset(-distanceX, -distanceY, 0f);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return listener.onTapGesture(e.getX(), e.getY());
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // Unlike onTapGesture, this fires only once the double-tap timeout passes without a second
        // tap.
        return listener.onSingleTap(e.getX(), e.getY());
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        scale = 1f;
        listener.onEditReset();
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return listener.onFling(e1, e2, velocityX, velocityY);
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        scale *= detector.getScaleFactor();
        listener.onScaleChanged(scale);
        return listener.onScaleGesture(detector.getScaleFactor(), detector.getFocusX(),
                detector.getFocusY());
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }
}
