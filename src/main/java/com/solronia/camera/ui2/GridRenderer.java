/*
 * Draws two vertical and two horizontal lines that split the area the overlay lays out into nine
 * equal cells, using a half-transparent white paint two pixels wide.
 */
package com.solronia.camera.ui2;

import android.graphics.Canvas;
import android.graphics.Paint;

/** Grid lines over the preview at its thirds, two across and two down. */
public final class GridRenderer extends OverlayRenderer {
    private final Paint paint = new Paint();

    public GridRenderer() {
        paint.setColor(0x80ffffff);
        paint.setStrokeWidth(2);
    }

    @Override
    public void onDraw(Canvas canvas) {
        for (int i = 1; i < 3; i++) {
            // Dividing by 3f keeps the fraction: for a 1000-pixel-wide area at left 0, i = 1 and 2
            // give x = 333.33 and 666.67.
            float x = left + (right - left) * i / 3f;
            float y = top + (bottom - top) * i / 3f;
            canvas.drawLine(x, top, x, bottom, paint);
            canvas.drawLine(left, y, right, y, paint);
        }
    }
}
