/*
 * Draws a level indicator over the camera preview: a focus marker at the centre, three pitch lines
 * inside a circle of radius 80 units, and two horizon marks at -100 and +100 units, all turned by
 * twice the current tilt. setLevel rounds the incoming readings and posts a delayed redraw only
 * when the rounded values change. layout supplies the centre, and setRotation supplies the screen
 * rotation that onDraw undoes. The constructor loads both drawables, builds the paints, and
 * creates two colour filters that tint the drawables green when level and yellow when tilted.
 */
package com.solronia.camera.ui2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.solronia.snap.R;

public final class HorizonRenderer extends OverlayRenderer {
    Drawable focusDrawable;
    Drawable horizonDrawable;
    int width;
    int height;
    /**
     * Half the laid-out width and height, measured from the renderer's own left and top rather
     * than in absolute coordinates; onDraw translates to this point first.
     */
    private int centerX;
    private int centerY;

    private boolean dirty = false;
    /**
     * Tilt and pitch as rounded by setLevel; onDraw reads only these, so the drawing changes in
     * quarter steps of tilt and tenth steps of pitch.
     */
    private float tilt;
    private float pitch;
    private float scale = 1.0f;
    private Path arrowPath;

    private boolean antiAlias = true;
    int state = 0;
    Paint shadowPaint;
    Paint dimPaint;

    Paint focusFillPaint;
    Paint focusStrokePaint;
    private Paint backgroundPaint;
    private Paint normalTickPaint; // Pitch lines other than the current one.
    private Paint activeTickPaint; // Current pitch line while level.
    private Paint warnTickPaint; // Current pitch line while tilted.
    private Paint translucentPaint;
    private int orientation;

    private ColorFilter levelFilter;
    private ColorFilter tiltFilter;

    private int rotation;

    public HorizonRenderer(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // Drawing units in onDraw are scaled by half the display density, so at density 3.0 the
        // radius of 80 units spans 120 pixels.
        scale = density / 2;
        Log.i("HorizonRenderer", "Scale:" + scale);

        focusDrawable = context.getResources().getDrawable(R.drawable.focus);
        int w = focusDrawable.getIntrinsicWidth();
        int h = focusDrawable.getIntrinsicHeight();
        // The bounds are centred on the origin, so once the canvas is translated to the view
        // centre, the middle of the marker lands there.
        focusDrawable.setBounds(-w / 2, -h / 2, w / 2, h / 2);

        horizonDrawable = context.getResources().getDrawable(R.drawable.horizon_line);
        w = horizonDrawable.getIntrinsicWidth();
        h = horizonDrawable.getIntrinsicHeight();
        // The bounds start at x = 0 and extend right, with the vertical middle on the origin;
        // onDraw relies on this to point the two copies outward.
        horizonDrawable.setBounds(0, -h / 2, w, h / 2);

        int focusStyleInsetWidth = context.getResources().getDimensionPixelSize(
                R.dimen.focus_inner_stroke);

        focusFillPaint = new Paint();
        focusFillPaint.setAntiAlias(antiAlias);
        focusFillPaint.setColor(0xfff24141);
        focusFillPaint.setStyle(Paint.Style.FILL);

        focusStrokePaint = new Paint();
        focusStrokePaint.setAntiAlias(antiAlias);
        focusStrokePaint.setColor(0xffffffff);
        focusStrokePaint.setStyle(Paint.Style.STROKE);
        focusStrokePaint.setStrokeWidth(2);

        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(antiAlias);
        backgroundPaint.setColor(0xff21f221);
        backgroundPaint.setStyle(Paint.Style.FILL);

        focusFillPaint.setStrokeWidth(focusStyleInsetWidth);

        shadowPaint = new Paint();
        shadowPaint.setAntiAlias(antiAlias);
        shadowPaint.setColor(Color.argb(64, 0, 0, 0));
        shadowPaint.setStyle(Paint.Style.STROKE);
        shadowPaint.setStrokeCap(Paint.Cap.SQUARE);
        // The stroke is three times the tick width; each pitch line is drawn with this paint
        // first, so the coloured line sits on a darker band.
        shadowPaint.setStrokeWidth(focusStyleInsetWidth * 3);

        dimPaint = new Paint();
        dimPaint.setColor(Color.argb(64, 128, 128, 128));

        // The renderer starts visible, so setLevel schedules redraws from the first reading.
        visible = true;

        normalTickPaint = new Paint();
        normalTickPaint.setAntiAlias(antiAlias);
        normalTickPaint.setColor(0xc0ffffff);
        normalTickPaint.setStrokeWidth(focusStyleInsetWidth);

        activeTickPaint = new Paint();
        activeTickPaint.setAntiAlias(antiAlias);
        activeTickPaint.setColor(Color.GREEN);
        activeTickPaint.setStrokeWidth(focusStyleInsetWidth);

        warnTickPaint = new Paint();
        warnTickPaint.setAntiAlias(antiAlias);
        warnTickPaint.setColor(Color.YELLOW);
        warnTickPaint.setStrokeWidth(focusStyleInsetWidth);

        translucentPaint = new Paint();
        translucentPaint.setAntiAlias(antiAlias);
        translucentPaint.setColor(0x80ffffff);
        translucentPaint.setStrokeWidth(focusStyleInsetWidth);

        arrowPath = new Path();
        arrowPath.moveTo(-10, -10);
        arrowPath.lineTo(7, 0);
        arrowPath.lineTo(-10, 10);
        arrowPath.close();

        // This matrix scales red and blue to 33/255 and green to 242/255 while keeping alpha, so
        // white parts of a drawable turn green; the tilt matrix below keeps red and green high and
        // lowers blue, which turns them yellow.
        float[] matrix = {
                33f / 255f, 0, 0, 0, 0,
                0, 242f / 255f, 0, 0, 0,
                0, 0, 33f / 255f, 0, 0,
                0, 0, 0, 1, 0,
        };
        levelFilter = new ColorMatrixColorFilter(new ColorMatrix(matrix));
        matrix = new float[]{
                242f / 255f, 0, 0, 0, 0,
                0, 242f / 255f, 0, 0, 0,
                0, 0, 33f / 255f, 0, 0,
                0, 0, 0, 1, 0,
        };
        tiltFilter = new ColorMatrixColorFilter(new ColorMatrix(matrix));
    }

    public void setLevel(float level, int orientation, float pitch) {
        // A level of 1.13 becomes round(4.52) / 4 = 1.25, and a pitch of 3.04 becomes round(30.4)
        // / 10 = 3.0. Changes smaller than a step therefore compare equal to the stored values and
        // post nothing.
        level = Math.round(level * 4) / 4f;
        pitch = Math.round(pitch * 10) / 10f;
        if ((level != tilt) || (pitch != this.pitch)) {
            tilt = level;
            this.pitch = pitch;
            // orientation is stored only when the rounded readings change.
            this.orientation = orientation;
            dirty = false;

            if (visible) {
                // The redraw is posted 33 ms later rather than invalidating at once.
                overlay.view.postInvalidateDelayed(33);
            }
        } else {
            dirty = false;
        }
    }

    @Override
    public boolean handlesTouch() {
        return false;
    }

    @Override
    public boolean isDirty() {
        if (!visible) return false;
        return dirty;
    }

    @Override
    public void layout(int left, int top, int right, int bottom) {
        Log.i("HorizonRenderer", "Layout:" + left + "," + right + "," + top + "," + bottom);
        super.layout(left, top, right, bottom);
        width = right - left;
        height = bottom - top;
        centerX = (right - left) / 2;
        centerY = (bottom - top) / 2;
    }

    @Override
    public void onDraw(Canvas canvas) {
        float tilt = this.tilt;

        canvas.save();
        canvas.translate(centerX, centerY);
        // Undoes the screen rotation from setRotation, then scales the drawing units by density /
        // 2.
        canvas.rotate(-rotation);
        canvas.scale(scale, scale);
        // This inner save is undone by the first restore, which drops the tilt rotation and
        // horizon translations; the second restore drops the centring and scale.
        canvas.save();
        // Because tilt moves in quarter steps, only -0.25, 0 and 0.25 count as level; at 0.5 or
        // -0.5 the tilted colours apply.
        boolean level = tilt < 0.5 && tilt > -.5;

        if (level) {
            focusDrawable.setColorFilter(levelFilter);
        } else {
            focusDrawable.setColorFilter(null);
        }
        focusDrawable.draw(canvas);

        // Turns the pitch lines and horizon marks by twice the tilt, in degrees, around the
        // centre, while the focus marker drawn above stays upright.
        canvas.rotate(2.0f * tilt, 0f, 0f);
        for (int i = -15; i <= 15; i += 15) {
            // Integer arithmetic maps the truncated pitch plus -15, 0 or 15 to a height. At pitch
            // 0 the lines fall at y = -40, 0 and 40. At pitch 30 the third line gives 80 × 45 / 30
            // = 120, which is outside the circle and is skipped.
            int y = 80 * ((int) pitch + i) / 30;
            float sq = 80 * 80 - y * y;
            // This is half the chord at height y, so each line ends on the radius-80 circle; for
            // example, y = 40 gives √4800 ≈ 69.3.
            float c = (float) Math.sqrt(sq);

            if (Math.abs(y) < 80) {
                canvas.drawLine(-c, y, c, y, shadowPaint);
                // The centre line is green when level and yellow when tilted; the other two lines
                // use the translucent white tick paint.
                canvas.drawLine(-c, y, c, y, i == 0 ? (level ? activeTickPaint
                        : warnTickPaint) : normalTickPaint);
            }
        }
        // The drawable extends right from its origin, so turning it 180 degrees at x = -100 points
        // the first mark left. Turning back and moving 200 puts the second copy at x = +100,
        // pointing right.
        canvas.translate(-100, 0);
        canvas.rotate(180);
        if (level) {
            horizonDrawable.setColorFilter(levelFilter);
        } else {
            horizonDrawable.setColorFilter(tiltFilter);
        }
        horizonDrawable.draw(canvas);
        canvas.rotate(180);
        canvas.translate(200, 0);
        horizonDrawable.draw(canvas);
        canvas.restore();

        canvas.restore();
    }

    @Override
    public void setRotation(int rotation, int orientation) {
        // onDraw counter-rotates the whole indicator by this value.
        this.rotation = rotation;
    }
}
