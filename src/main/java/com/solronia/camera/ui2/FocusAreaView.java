/*
 * Overlay that shows a rectangular focus or metering area and lets the user move it by its center
 * or resize it by a corner. layout sets the first area or scales the current one to the new size
 * and derives the hit radius, edge slop and bracket length from the view size; updateLayout then
 * caches the center, half sizes and corner brackets that onDraw and the hit tests read.
 * onTouchEvent picks a handle on ACTION_DOWN, edits the rectangle on ACTION_MOVE and reports it to
 * the listener on ACTION_UP, and during moves too in exposure mode. Until layout runs the hit
 * radius is zero, so no touch is taken.
 */
package com.solronia.camera.ui2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.solronia.snap.R;

public final class FocusAreaView extends OverlayRenderer {

    // Mode that also reports the area while it is dragged.
    public static final int MODE_EXPOSURE_RATING = 1;

    /**
     * Set in the constructor; it picks the icon, the first area's shape and whether moves are
     * reported.
     */
    int mode = MODE_EXPOSURE_RATING;
    public AreaListener listener; // Listens to the possible area change.
    /**
     * In view pixels; every change must be followed by updateLayout.
     */
    Rect rect = new Rect(); // The selected area.
    private int rotation = 0; // Current rotation degree.
    int centerX, centerY; // Cached center.
    int width, height; // Other cached parameters.
    int halfWidth, halfHeight;
    int lastWidth, lastHeight;
    int edgeSlopX, edgeSlopY;
    Drawable icon;
    Paint strokePaint;
    Paint shadowPaint;
    Paint fillPaint;
    /**
     * Eight segments of four floats, relative to the area center: two per corner, forming an L
     * bracket.
     */
    float[] lines = new float[8 * 4]; // Corner lines.
    int handle; // Current active handle: 0, 1, 2, 3: corner; 4: center.
    private boolean touching;
    private boolean dragging = false; // Cached event state.

    /**
     * Set by layout from the view size; hitRadiusSq bounds touch hits, hitRadius sizes the drawn
     * handle circle.
     */
    private int hitRadiusSq;
    private int hitRadius;
    private int cornerInset;

    public FocusAreaView(Context context, int mode) {
        this.mode = mode;
        // Any other mode value gets the continuous focus icon.
        if (mode == MODE_EXPOSURE_RATING) {
            icon = context.getResources()
                    .getDrawable(R.drawable.ic_metering_area_centre).mutate();
        } else {
            icon = context.getResources()
                    .getDrawable(R.drawable.ic_focusmode_mw_continuous).mutate();
        }
        int w = icon.getIntrinsicWidth();
        int h = icon.getIntrinsicHeight();
        // Bounds centered on the origin, -24..24 for a 48 px icon, so drawing after the move to
        // the area center centers it.
        icon.setBounds(-w / 2, -h / 2, w / 2, h / 2);

        int outerStroke = context.getResources()
                .getDimensionPixelSize(R.dimen.focus_outer_stroke);
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.SQUARE);
        strokePaint.setStrokeWidth(outerStroke);

        shadowPaint = new Paint();
        shadowPaint.setAntiAlias(true);
        shadowPaint.setColor(Color.argb(0x40, 0x0, 0x0, 0x0));
        shadowPaint.setStyle(Paint.Style.STROKE);
        shadowPaint.setStrokeCap(Paint.Cap.SQUARE);
        // Twice the stroke width and drawn first, so a dim outline shows around the white
        // brackets.
        shadowPaint.setStrokeWidth(outerStroke * 2);

        fillPaint = new Paint();
        fillPaint.setColor(Color.argb(0x40, 0x80, 0x80, 0x80));
        visible = true;
    }

    /**
     * Squared distance with a strict <, so a point exactly at the radius misses.
     */
    private boolean isInside(int x, int y, int cx, int cy) {
        int dx = cx - x;
        int dy = cy - y;
        return dx * dx + dy * dy < hitRadiusSq;
    }

    /**
     * Caches the center, size and brackets from rect; onDraw and hit tests read only these cached
     * values.
     */
    private void updateLayout() {
        centerX = (rect.left + rect.right) / 2;
        centerY = (rect.bottom + rect.top) / 2;
        width = rect.right - rect.left;
        height = rect.bottom - rect.top;
        halfWidth = width / 2;
        halfHeight = height / 2;

        // Corner lines.
        int mw = halfWidth - cornerInset;
        // Each bracket arm is cornerInset long: with halfWidth 270 and inset 44 an arm runs from x
        // 270 to 226.
        int mh = halfHeight - cornerInset;
        // Screen y grows downward, so the corners come in this order: bottom-left, bottom-right,
        // top-right, top-left.
        lines[0] = -halfWidth; lines[1] = mh;
        lines[2] = -halfWidth; lines[3] = halfHeight;
        lines[4] = -halfWidth; lines[5] = halfHeight;
        lines[6] = -mw; lines[7] = halfHeight;

        lines[8] = mw; lines[9] = halfHeight;
        lines[10] = halfWidth; lines[11] = halfHeight;
        lines[12] = halfWidth; lines[13] = halfHeight;
        lines[14] = halfWidth; lines[15] = mh;

        lines[16] = halfWidth; lines[17] = -mh;
        lines[18] = halfWidth; lines[19] = -halfHeight;
        lines[20] = halfWidth; lines[21] = -halfHeight;
        lines[22] = mw; lines[23] = -halfHeight;

        lines[24] = -mw; lines[25] = -halfHeight;
        lines[26] = -halfWidth; lines[27] = -halfHeight;
        lines[28] = -halfWidth; lines[29] = -halfHeight;
        lines[30] = -halfWidth; lines[31] = -mh;
    }

    @Override
    public final boolean handlesTouch() {
        return true;
    }

    @Override
    public final boolean isDirty() {
        // Dirty only while a drag is in progress and the overlay is visible.
        return visible && dragging;
    }

    /**
     * lastWidth 0 marks an area never laid out. Exposure mode then starts with the middle half of
     * the view; other modes get a square reaching a sixteenth of the longer side each way from the
     * center, 120 px for 1080 x 1920. Later layouts scale the area by the size change, which needs
     * a prior layout.
     */
    @Override
    public final void layout(int left, int top, int right, int bottom) {
        super.layout(left, top, right, bottom);
        // The initial area, or the current one scaled to the new size.
        if (lastWidth == 0) {
            if (mode == MODE_EXPOSURE_RATING) {
                rect.left = right / 4;
                rect.right = right * 3 / 4;
                rect.top = bottom / 4;
                rect.bottom = bottom * 3 / 4;
            } else {
                int value = Math.max(right, bottom) / 16;
                rect.left = right / 2 - value;
                rect.right = right / 2 + value;
                rect.top = bottom / 2 - value;
                rect.bottom = bottom / 2 + value;
            }
        } else {
            // Multiplies before dividing to keep precision: left 270 in a 1080 px width becomes
            // 540 at 2160.
            rect.left = rect.left * right / lastWidth;
            rect.right = rect.right * right / lastWidth;
            rect.top = rect.top * bottom / lastHeight;
            rect.bottom = rect.bottom * bottom / lastHeight;
        }
        lastWidth = right;
        lastHeight = bottom;

        // The smallest width and height a corner drag may leave: 135 and 240 for 1080 x 1920.
        edgeSlopY = lastHeight / 8;
        edgeSlopX = lastWidth / 8;
        // For 1080 x 1920: 67 * 120 = 8040, a hit radius near 89 px; the drawn circle is half
        // that, 44.
        hitRadiusSq = lastHeight / 16 * (lastWidth / 16);
        hitRadius = (int) Math.sqrt(hitRadiusSq) / 2;

        // The geometric mean of a 32nd of each side: sqrt(33 * 60) gives 44 for 1080 x 1920.
        cornerInset = lastHeight / 32 * (lastWidth / 32);
        cornerInset = (int) Math.sqrt(cornerInset);

        updateLayout();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        canvas.save();

        // While touched, fills the area and circles the active handle's point.
        if (touching) {
            canvas.drawRect(rect, fillPaint);
            int cx = centerX, cy = centerY;
            switch (handle) {
                // Handles: 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right, 4 center.
                case 4: cx = centerX; cy = centerY; break;
                case 0: cx = rect.left; cy = rect.top; break;
                case 1: cx = rect.right; cy = rect.top; break;
                case 2: cx = rect.left; cy = rect.bottom; break;
                case 3: cx = rect.right; cy = rect.bottom; break;
            }
            canvas.drawCircle(cx, cy, hitRadius, shadowPaint);
        }

        // The brackets are relative to the center; only the icon is turned back by the rotation,
        // so it stays upright while the brackets do not turn.
        canvas.translate(centerX, centerY);
        canvas.save();
        canvas.rotate(-rotation);
        icon.draw(canvas);
        canvas.restore();
        canvas.drawLines(lines, shadowPaint);
        canvas.drawLines(lines, strokePaint);

        canvas.restore();
    }

    @Override
    public final boolean onTouchEvent(MotionEvent ev) {
        boolean ret = true;
        int x = (int) ev.getX(), y = (int) ev.getY();
        update();

        int action = ev.getAction();
        // A move without an accepted down is not consumed.
        if (action == MotionEvent.ACTION_MOVE) {
            if (!touching) {
                ret = false;
                dragging = false;
            } else {
                dragging = true;
                switch (handle) {
                    case 0:
                        // Each axis is checked alone, so a corner can move on one axis while the
                        // other holds at the slop: with slop 135 and right 800, x 700 leaves left
                        // unchanged.
                        if (rect.right - x > edgeSlopX) rect.left = x;
                        if (rect.bottom - y > edgeSlopY) rect.top = y;
                        break;
                    case 1:
                        if (x - rect.left > edgeSlopX) rect.right = x;
                        if (rect.bottom - y > edgeSlopY) rect.top = y;
                        break;
                    case 2:
                        if (rect.right - x > edgeSlopX) rect.left = x;
                        if (y - rect.top > edgeSlopY) rect.bottom = y;
                        break;
                    case 3:
                        if (x - rect.left > edgeSlopX) rect.right = x;
                        if (y - rect.top > edgeSlopY) rect.bottom = y;
                        break;
                    case 4:
                        // Keeps the size and puts the area's center at the finger, clamped so the
                        // area stays inside the view: halfWidth 270 and x 100 give left 0.
                        if (x - halfWidth < 0) x = halfWidth;
                        if (y - halfHeight < 0) y = halfHeight;
                        if (x + halfWidth >= lastWidth) x = lastWidth - halfWidth - 1;
                        if (y + halfHeight >= lastHeight) y = lastHeight - halfHeight - 1;
                        rect.left = x - halfWidth;
                        rect.right = x + halfWidth;
                        rect.top = y - halfHeight;
                        rect.bottom = y + halfHeight;
                        break;
                }
                updateLayout();
                // Exposure mode reports every move with the exposure constant; other modes report
                // only on release.
                if (mode == MODE_EXPOSURE_RATING && listener != null) {
                    listener.onAreaChanged(MODE_EXPOSURE_RATING, rect);
                }
            }
        } else if (action == MotionEvent.ACTION_DOWN) {
            // Always let the center stands on top.
            if (isInside(x, y, centerX, centerY)) {
                touching = true;
                handle = 4;
                dragging = true;
            } else if (isInside(x, y, centerX - halfWidth, centerY - halfHeight)) {
                touching = true;
                handle = 0;
                dragging = true;
            } else if (isInside(x, y, centerX + halfWidth, centerY - halfHeight)) {
                touching = true;
                handle = 1;
                dragging = true;
            } else if (isInside(x, y, centerX - halfWidth, centerY + halfHeight)) {
                touching = true;
                handle = 2;
                dragging = true;
            } else if (isInside(x, y, centerX + halfWidth, centerY + halfHeight)) {
                touching = true;
                handle = 3;
                dragging = true;
            } else {
                ret = false;
                touching = false;
            }
        } else if (action == MotionEvent.ACTION_UP) {
            // Release reports the final area with the current mode and ends the drag.
            if (!touching) ret = false;
            else {
                touching = false;
                if (listener != null) {
                    listener.onAreaChanged(mode, rect);
                }
                dragging = false;
            }
        } else {
            // Other actions are not consumed.
            ret = false;
        }
        return ret;
    }

    @Override
    public final void setRotation(int rotation, int orientation) {
        // Only turns the icon; the orientation argument is not used.
        this.rotation = rotation;
    }
}
