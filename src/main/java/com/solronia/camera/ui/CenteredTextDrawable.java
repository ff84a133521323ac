/*
 * Draws a string in bold white with a soft dark shadow, centered on its bounds. Width and line
 * height are measured once in the constructor and reported as the intrinsic size, which stays
 * valid because the text cannot change afterwards. Alpha and color filter both go to the one
 * Paint.
 */
package com.solronia.camera.ui;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;

import com.solronia.snap.R;

public final class CenteredTextDrawable extends Drawable {
    private int textWidth;
    private int textHeight;
    private CharSequence text;
    private Paint paint;

    public CenteredTextDrawable(Resources res, CharSequence str) {
        text = str;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        // Above API 19 the bold face is built from the font family named in a string resource;
        // older versions use the default bold face.
        if (Build.VERSION.SDK_INT > 19) {
            paint.setTypeface(Typeface.create(res.getString(R.string.pie_font_name), Typeface.BOLD));
        } else {
            paint.setTypeface(Typeface.DEFAULT_BOLD);
        }
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setShadowLayer(16.0f, 0.0f, 0.0f, Color.argb(192, 0, 0, 0));
        // 18 sp is converted to pixels, for example 36 px when the display's scaled density is 2.
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18.0f, res.getDisplayMetrics()));
        // Rounded to the nearest pixel: a measured 41.6 becomes 42.1 and truncates to 42.
        textWidth = (int) (paint.measureText(text, 0, text.length()) + 0.5);
        textHeight = paint.getFontMetricsInt(null);
    }

    @Override
    public final void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Align.CENTER centers the text on x, while centerY serves as the baseline, so the glyphs
        // sit mostly above the middle.
        canvas.drawText(text, 0, text.length(), bounds.centerX(), bounds.centerY(), paint);
    }

    @Override
    public final int getIntrinsicHeight() {
        return textHeight;
    }

    @Override
    public final int getIntrinsicWidth() {
        return textWidth;
    }

    @Override
    public final int getOpacity() {
        // Text leaves the rest of the bounds clear.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public final void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }
}
