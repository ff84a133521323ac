/*
 * Keeps an ordered list of Renderables and a full-size RenderView child that does the work. Each
 * layout pass gives every renderer the view's size at 0,0. Each draw pass draws the renderers in
 * list order, and asks for another frame while any OverlayRenderer reports itself dirty. A
 * renderer added after the first layout is laid out at once; one added before waits for the layout
 * pass. Rotation and touches reach renderers only through setOrientation and dispatchTouchTo.
 */
package com.solronia.camera.ui2;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the renderers: its inner view lays them out over the whole overlay and draws them in the
 * order they were added. The overlay takes no touches itself (the screen's views below must get
 * them); the gesture code hands a touch to one renderer with dispatchTouchTo.
 */
public class RenderOverlay extends FrameLayout {
    public RenderView view;
    /**
     * List order is drawing order, so later renderers paint over earlier ones.
     */
    final List<Renderable> clients = new ArrayList<Renderable>();
    /**
     * A reused buffer for getLocationInWindow, so the position getters allocate nothing.
     */
    private final int[] position = new int[2];

    public RenderOverlay(Context context) {
        this(context, null);
    }

    public RenderOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        view = new RenderView(context, this);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void addRenderer(Renderable renderer) {
        clients.add(renderer);
        renderer.setOverlay(this);
        // Width is 0 before the first layout; RenderView.onLayout then lays out every renderer,
        // including this one.
        if (view.getWidth() > 0) {
            renderer.layout(0, 0, view.getWidth(), view.getHeight());
        }
        view.invalidate();
    }

    /** Hands the rotation to every renderer. */
    public void setOrientation(int rotation, int orientation) {
        for (Renderable r : clients) {
            r.setRotation(rotation, orientation);
        }
        view.invalidate();
    }

    public int getWindowPositionX() {
        getLocationInWindow(position);
        // Each getter asks the window again, so the result follows the overlay if it has moved.
        return position[0];
    }

    public int getWindowPositionY() {
        getLocationInWindow(position);
        return position[1];
    }

    /** The event must already be in overlay coordinates. */
    public boolean dispatchTouchTo(MotionEvent event, Renderable renderer) {
        // The renderer's answer is returned as is, and the overlay redraws even when the renderer
        // declines the event.
        boolean handled = renderer.onTouchEvent(event);
        view.invalidate();
        return handled;
    }

    public static final class RenderView extends View {
        final RenderOverlay overlay;

        RenderView(Context context, RenderOverlay overlay) {
            super(context);
            this.overlay = overlay;
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            for (Renderable r : overlay.clients) {
                // Only the size is passed on: renderers always get a box starting at 0,0, wherever
                // the view sits in its parent.
                r.layout(0, 0, right - left, bottom - top);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            boolean dirty = false;
            for (Renderable r : overlay.clients) {
                r.draw(canvas);
                // Only OverlayRenderers can ask for continued redraws; other Renderables draw once
                // per invalidate.
                if (r instanceof OverlayRenderer && ((OverlayRenderer) r).isDirty()) {
                    dirty = true;
                }
            }
            if (dirty) {
                // Invalidating inside onDraw schedules the next frame, so a dirty renderer keeps
                // animating until it stops reporting dirty.
                invalidate();
            }
        }
    }
}
