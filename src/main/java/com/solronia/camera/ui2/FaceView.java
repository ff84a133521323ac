/*
 * Drawing uses only displayedFaces. setFaces stores incoming faces in pendingFaces and posts one
 * handler message, and clear empties displayedFaces. The focus callbacks only change the paint
 * colour and invalidate, so boxes already shown keep their place.
 */
package com.solronia.camera.ui2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a box around each detected face. Faces come in driver coordinates (-1000..1000 on both
 * axes) and are mapped to the view with the display orientation and, for a front camera, a
 * mirror. As focus indicator it colours the boxes: white while focusing, green on success, red on
 * failure. New faces are held back while focusActive, so the boxes keep still during a focus.
 */
public class FaceView extends View implements FocusIndicator {
    /**
     * While this is set, setFaces drops new faces rather than storing them.
     */
    public boolean focusActive;
    public boolean mirror;
    public int displayOrientation;
    /**
     * The latest faces passed to setFaces, not yet shown.
     */
    Camera.Face[] pendingFaces;
    Camera.Face[] displayedFaces;
    /**
     * Set when a refresh message is posted.
     */
    boolean refreshPending;
    private final FaceViewHandler handler = new FaceViewHandler(this);
    private final Paint paint = new Paint();
    private final Matrix matrix = new Matrix();
    private final RectF rect = new RectF();

    public FaceView(Context context) {
        this(context, null);
    }

    public FaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        // A 4-pixel outline, white until a focus callback changes it.
        paint.setStrokeWidth(4);
        paint.setColor(Color.WHITE);
    }

    /** Redraws once for any number of calls before the handler runs. */
    public void setFaces(Camera.Face[] faces) {
        if (focusActive) {
            return;
        }
        pendingFaces = faces;
        // While a message is queued, further calls only replace pendingFaces. Three calls in a row
        // post one message, and the last array is the one left.
        if (!refreshPending) {
            refreshPending = true;
            handler.sendEmptyMessage(1);
        }
    }

    public boolean hasFaces() {
        // Counts the faces drawn, not the pending ones.
        return displayedFaces != null && displayedFaces.length > 0;
    }

    @Override
    public void showSuccess(boolean timeout) {
        paint.setColor(Color.GREEN);
        invalidate();
    }

    @Override
    public void clear() {
        paint.setColor(Color.WHITE);
        // pendingFaces is left untouched.
        displayedFaces = null;
        invalidate();
    }

    @Override
    public void showStart() {
        paint.setColor(Color.WHITE);
        invalidate();
    }

    @Override
    public void showFail() {
        paint.setColor(Color.RED);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A local reference, so a replacement during the draw does not change the array being
        // drawn.
        Camera.Face[] faces = displayedFaces;
        if (faces == null) {
            return;
        }
        int w = getWidth();
        int h = getHeight();
        // At 90 or 270 the width and height used for scaling are swapped.
        if (displayOrientation == 90 || displayOrientation == 270) {
            int t = w;
            w = h;
            h = t;
        }
        // Driver space to view space: mirror, turn, scale 2000 units to the view, centre.
        matrix.reset();
        matrix.setScale(mirror ? -1 : 1, 1);
        matrix.postRotate(displayOrientation);
        matrix.postScale(w / 2000f, h / 2000f);
        // Example: at orientation 0, with no mirror and a view 1080 pixels wide, driver x 1000
        // maps to 1000 × 1080 / 2000 + 540 = 1080, the right edge, and −1000 maps to 0.
        matrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
        for (Camera.Face face : faces) {
            // face.rect is copied into the reused rect, so mapping never alters the face itself.
            rect.set(face.rect);
            matrix.mapRect(rect);
            canvas.drawRect(rect, paint);
        }
    }
}
