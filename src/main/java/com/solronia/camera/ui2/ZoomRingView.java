/*
 * Overlay shown during a pinch that maps the gesture to zoom. The detector's callbacks show the
 * ring at the start, change the ring radius on each scale event and hide it at the end. Between
 * minRadius and maxRadius the radius maps linearly onto zoom between minZoom and maxZoom, and the
 * result goes to zoomListener. onDraw draws the limit circles, the current ring and a label such
 * as "2.5x", all turned by the last rotation. maxRadius depends on layout, so layout has to run
 * before a gesture.
 */
package com.solronia.camera.ui2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.ScaleGestureDetector;

import com.solronia.snap.R;

public final class ZoomRingView extends OverlayRenderer
        implements ScaleGestureDetector.OnScaleGestureListener {

    private int cx, cy; // Cached center.
    /**
     * minRadius comes from a dimension resource; maxRadius is set in layout.
     */
    private float minRadius, maxRadius;

    private int rotation;

    /**
     * The ring's radius in whole pixels, kept between minRadius and maxRadius.
     */
    private int currentRadius;

    private Paint ringPaint;
    private Paint textPaint;
    private Rect textBounds;

    private int outerStroke, innerStroke;

    // Event detector and listener.
    private ScaleGestureDetector scaleDetector;
    public ZoomListener zoomListener;

    // Zoom indicator part.
    public int minZoom, maxZoom;
    private int zoomInt; // zoomFrac: [0, 10)
    private int zoomFrac;

    public ZoomRingView(Context context) {
        Resources resources = context.getResources();
        ringPaint = new Paint();
        ringPaint.setAntiAlias(true);
        ringPaint.setColor(Color.WHITE);
        ringPaint.setStyle(Paint.Style.STROKE);

        textPaint = new Paint(ringPaint);
        textPaint.setStyle(Paint.Style.FILL);
        int fontSize = resources.getDimensionPixelSize(R.dimen.zoom_font_size);
        textPaint.setTextSize(fontSize);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setAlpha(192);

        innerStroke = resources.getDimensionPixelSize(R.dimen.focus_inner_stroke);
        outerStroke = resources.getDimensionPixelSize(R.dimen.focus_outer_stroke);
        scaleDetector = new ScaleGestureDetector(context, this);
        minRadius = resources.getDimensionPixelSize(R.dimen.zoom_ring_min);

        textBounds = new Rect();

        setVisible(false);
    }

    /**
     * Divides by 100 in two steps: 250 gives 25, so the label reads 2.5x.
     */
    public final void setZoomValue(int value) {
        int tmp = value / 10;
        zoomInt = tmp / 10;
        zoomFrac = tmp % 10;
    }

    /**
     * Clamps to the zoom bounds and tells the listener the clamped value.
     */
    public final int clampZoom(int zoom) {
        if (zoom > maxZoom) zoom = maxZoom;
        // Checked last, so minZoom wins if the bounds cross.
        if (zoom < minZoom) zoom = minZoom;
        if (zoomListener != null) {
            zoomListener.onZoomChanged(zoom);
        }
        return zoom;
    }

    @Override
    public final void layout(int left, int top, int right, int bottom) {
        super.layout(left, top, right, bottom);
        cx = (right - left) / 2;
        cy = (bottom - top) / 2;

        // Half of the smaller side less minRadius: a 1080 px side with minRadius 100 gives 490.
        maxRadius = Math.min(getWidth(), getHeight());
        maxRadius = (maxRadius - minRadius) / 2.0f;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        canvas.save();
        // Turns the whole drawing about the ring center.
        canvas.rotate(-rotation, cx, cy);

        ringPaint.setStrokeWidth(innerStroke);
        canvas.drawCircle(cx, cy, minRadius, ringPaint);
        canvas.drawCircle(cx, cy, maxRadius, ringPaint);
        // A horizontal tick from the inner circle out to 4 px past the outer one.
        canvas.drawLine(cx - minRadius, cy, cx - maxRadius - 4.0f, cy, ringPaint);
        ringPaint.setStrokeWidth(outerStroke);
        canvas.drawCircle(cx, cy, currentRadius, ringPaint);

        // Whole and tenth digits from setZoomValue, such as "2.5x".
        String text = zoomInt + "." + zoomFrac + "x";
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        // Coordinates are relevant to the baseline.
        canvas.drawText(text, cx - textBounds.centerX(), cy - textBounds.centerY(), textPaint);

        canvas.restore();
    }

    @Override
    public final boolean onScale(ScaleGestureDetector detector) {
        float scale = detector.getScaleFactor();
        // Applies the factor twice, then drops the fraction: radius 200 at 1.1 becomes 242.
        float newRadius = (int) (scale * (currentRadius * scale));

        newRadius = Math.max(minRadius, newRadius);
        newRadius = Math.min(maxRadius, newRadius);
        // Without a listener, or when the whole-pixel radius is unchanged, the ring keeps its
        // radius.
        if (zoomListener != null && ((int) newRadius) != currentRadius) {
            currentRadius = (int) newRadius;
            // Linear map from radius to zoom: with radii 100 to 490, zoom 0 to 60 and radius 295,
            // 195 * 60 / 390 gives 30.
            int zoom = minZoom + (int) ((currentRadius - minRadius) *
                    (maxZoom - minZoom) / (maxRadius - minRadius));
            zoomListener.onZoomChanged(zoom);
        }

        // Returning true marks the event handled, so each factor is measured from the previous
        // event.
        return true;
    }

    @Override
    public final boolean onScaleBegin(ScaleGestureDetector detector) {
        // Shows the ring and tells the listener a gesture started.
        setVisible(true);
        if (zoomListener != null) {
            zoomListener.onFocusStart();
        }

        update();
        return true;
    }

    @Override
    public final void onScaleEnd(ScaleGestureDetector detector) {
        setVisible(false);
        if (zoomListener != null) {
            zoomListener.onFocusEnd();
        }
    }

    @Override
    public final void setRotation(int rotation, int orientation) {
        // The orientation is not used.
        this.rotation = rotation;
    }

    /**
     * Radius from zoom over the zoom range: with minZoom 0, zoom 30 of 60 and radii 100 to 490
     * gives 295.
     */
    public final void setZoom(int zoom) {
        currentRadius = (int) (minRadius +
                zoom * (maxRadius - minRadius) / (maxZoom - minZoom));
    }
}
