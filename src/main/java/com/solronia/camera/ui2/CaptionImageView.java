/*
 * Draws its drawable turned about the view's padded center and, when a caption string is set,
 * scales the image into the upper 30/48 of the height and draws the caption under it, turned by
 * the same angle. The angle comes from the inherited rotation state and steps toward the target at
 * 270 degrees a second, requesting a new frame until the animation's end time passes. setText only
 * stores the string, so it shows at the next draw.
 */
package com.solronia.camera.ui2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.animation.AnimationUtils;

public final class CaptionImageView extends RotateImageView {

    /**
     * Shared by every instance: white anti-aliased text centered on its x, with a black shadow of
     * radius 16 so it reads on light images.
     */
    static Paint captionPaint;

    static {
        captionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        captionPaint.setColor(Color.WHITE);
        captionPaint.setTextAlign(Paint.Align.CENTER);
        captionPaint.setShadowLayer(16.0F, 0.0F, 0.0F, Color.BLACK);
        // Sized from the system display metrics, not the view's context: 14 sp at a scaled density
        // of 2 gives 28 px.
        float size = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 14.0f, Resources.getSystem().getDisplayMetrics());
        captionPaint.setTextSize(size);
    }

    /**
     * Null means no caption, and the image gets the whole height unscaled.
     */
    String text;

    public CaptionImageView(Context context) {
        super(context);
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        // Nothing is drawn without a drawable or when its bounds have zero width or height.
        Drawable d = getDrawable();

        if (d != null) {
            Rect b = d.getBounds();
            int mWidth = b.right - b.left;
            int mHeight = b.bottom - b.top;

            if ((mWidth != 0) && (mHeight != 0)) {
                // System rotation in degrees. The actual rotation to be animated.
                int systemRotation;

                // Same rotation animation as in RotateImageView.
                if (currentDegree != targetDegree) {
                    long time = AnimationUtils.currentAnimationTimeMillis();
                    long diff = time - animationEndTime;
                    if (diff < 0) {
                        int deltaTime = (int) (time - animationStartTime);
                        systemRotation = startDegree +
                                (270 * (clockwise ? deltaTime : -deltaTime) / 1000);
                        // Java's % keeps the sign, so negative angles get 360 added to land in [0,
                        // 360).
                        systemRotation = systemRotation >= 0
                                ? systemRotation % 360 : systemRotation % 360 + 360;
                        currentDegree = systemRotation;
                        // Requests the next frame; once the end time passes, the angle snaps to
                        // the target instead.
                        invalidate();
                    } else {
                        currentDegree = targetDegree;
                    }
                }
                systemRotation = currentDegree;

                int paddingLeft = getPaddingLeft();
                int paddingTop = getPaddingTop();
                int paddingRight = getPaddingRight();
                int paddingBottom = getPaddingBottom();

                int widthSpace = getWidth() - paddingLeft - paddingRight;
                int heightSpace = getHeight() - paddingTop - paddingBottom;

                int captionHeight = 0, imageHeight = heightSpace;

                // With a caption the image takes 30/48 of the height and the caption 18/48.
                if (text != null) {
                    // Integer shares of the space: a height of 96 gives 60 for the image and 36
                    // for the caption.
                    imageHeight = (heightSpace * 30 / 48);
                    captionHeight = (heightSpace * 18 / 48);
                }

                canvas.save();

                // Scale the drawable if there is caption.
                if (text != null) {
                    // Fits the drawable into the width and image height keeping its aspect: 48x48
                    // in 96 by 60 gives rx 2, ry 1.25, so 1.25.
                    float rx = widthSpace / ((float) mWidth);
                    float ry = imageHeight / ((float) mHeight);
                    float ratio = Math.min(rx, ry);
                    canvas.scale(ratio, ratio, widthSpace / 2.0F, imageHeight / 2.0F);
                }

                // The image part.
                canvas.translate(paddingLeft + widthSpace / 2, paddingTop + heightSpace / 2);
                // After the move to the padded center, turning by the negative angle spins the
                // image about that center.
                canvas.rotate(-systemRotation);
                // Centers the drawable and lifts it by half the caption height so the caption
                // space stays below.
                canvas.translate(-mWidth / 2, -(mHeight + captionHeight) / 2);
                d.draw(canvas);
                // Drops the scale before the caption is drawn, so the text keeps its paint size.
                canvas.restore();

                if (text != null) {
                    // The caption part.
                    canvas.save();

                    canvas.translate(paddingLeft + widthSpace / 2, paddingTop + heightSpace / 2);
                    canvas.rotate(-systemRotation);
                    // x 0 is the center because the paint centers text; the baseline lies
                    // (imageHeight + captionHeight / 2) / 2 + paddingTop below center, 39 plus
                    // padding for 60 and 36.
                    canvas.drawText(text, 0,
                            (imageHeight + captionHeight / 2) / 2 + paddingTop, captionPaint);

                    canvas.restore();
                }
            }
        }
    }

    /**
     * Stores the caption only; null removes it.
     */
    public final void setText(String text) {
        this.text = text;
    }
}
