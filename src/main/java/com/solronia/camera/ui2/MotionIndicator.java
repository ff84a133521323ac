/*
 * Draws three horizontal bars centred across the overlay, one for each public rate field, set by
 * the activity from outside. The bars sit 60, 44 and 28 pixels above the bottom edge. The
 * indicator starts visible, and each draw schedules the next one.
 */
package com.solronia.camera.ui2;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * Shows the gyroscope rates the activity writes as three bars at the bottom centre, green while
 * the camera is steady. The fields change without a call, so a visible indicator redraws 10 times
 * a second.
 */
public final class MotionIndicator extends OverlayRenderer {
    static final int MAX_BAR = 200;
    public int rateX;
    public int rateY;
    public int rateZ;
    public boolean steady;
    private final Paint paint = new Paint();

    public MotionIndicator() {
        paint.setStrokeWidth(8);
        visible = true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        paint.setColor(steady ? Color.GREEN : Color.WHITE);
        int cx = (left + right) / 2;
        int[] rates = {rateX, rateY, rateZ};
        for (int i = 0; i < 3; i++) {
            int y = bottom - 60 + i * 16;
            // Each bar reaches |rate| pixels to both sides of the centre, capped at MAX_BAR. A
            // rate of -150 gives a 300-pixel bar, and any rate beyond 200 gives 400 pixels.
            int len = Math.min(MAX_BAR, Math.abs(rates[i]));
            canvas.drawLine(cx - len, y, cx + len, y, paint);
        }
        overlay.view.postInvalidateDelayed(100);
    }
}
