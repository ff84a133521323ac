/*
 * Runs one render of the HDR editor preview. onPreExecute marks the activity as seeking, and
 * doInBackground merges a new bitmap or reuses the last one. onPostExecute clears seeking, keeps a
 * fresh merge, and crops a screen-sized window for the review view. The offset limits are
 * recomputed on every run, so panning stays inside the scaled and turned image.
 */
package com.solronia.camera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.AsyncTask;

/**
 * Renders the HDR editor preview off the UI thread. Flags: recompute (merge again, else show the
 * last result at the current offsets) and fast (thumbnail merge). The result is scaled so its
 * short side fills the screen's, turned by the EXIF orientation, and the screen-sized window at
 * offsetX/offsetY is shown in reviewView.
 */
final class HdrRenderTask extends AsyncTask<Boolean, Void, Bitmap> {
    private final HDRActivity activity;
    /**
     * Set in doInBackground and read in onPostExecute, so only a new merge replaces
     * renderedBitmap.
     */
    private boolean recompute;

    HdrRenderTask(HDRActivity activity, byte unused) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        activity.seeking = true;
    }

    @Override
    protected Bitmap doInBackground(Boolean... flags) {
        // flags[0] is always read; flags[1] is read only when recomputing.
        recompute = flags[0];
        if (!recompute) {
            // Null before any merge, which onPostExecute treats as nothing to show.
            return activity.renderedBitmap;
        }
        // Cancel deletes the sources under this lock, and the native slots are shared.
        synchronized (HDRActivity.class) {
            // A finishing activity gets null, so nothing is merged or drawn.
            if (activity.isFinishing()) {
                return null;
            }
            return activity.renderBitmap(flags[1]);
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        activity.seeking = false;
        if (bitmap == null) {
            return;
        }
        if (recompute) {
            activity.renderedBitmap = bitmap;
        }
        int screenShort = Math.min(activity.screenWidth, activity.screenHeight);
        // A 4000x3000 result on a 1080x1920 screen gives 1080/3000 = 0.36, so the image becomes
        // 1440x1080.
        float scale = screenShort / (float) Math.min(bitmap.getWidth(), bitmap.getHeight());
        Matrix m = new Matrix();
        m.postScale(scale, scale);
        m.postRotate(activity.orientation);
        // Mapping the bounds shows where the rotation moved the image; translating by their
        // top-left puts the turned image back at the origin.
        RectF bounds = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        m.mapRect(bounds);
        m.postTranslate(-bounds.left, -bounds.top);
        int fullWidth = Math.round(bounds.width());
        int fullHeight = Math.round(bounds.height());
        activity.offsetXMin = 0;
        activity.offsetYMin = 0;
        // With orientation 0 in the example, the 1440x1080 image on a 1080x1920 screen gives
        // offsetXMax 360 and offsetYMax 0.
        activity.offsetXMax = Math.max(0, fullWidth - activity.screenWidth);
        activity.offsetYMax = Math.max(0, fullHeight - activity.screenHeight);
        // Existing offsets are clamped into the new range, so a pan survives a recompute when it
        // still fits.
        activity.offsetX = Math.max(0, Math.min(activity.offsetX, activity.offsetXMax));
        activity.offsetY = Math.max(0, Math.min(activity.offsetY, activity.offsetYMax));
        // The window is no larger than the screen or the image, and at least 1x1, so createBitmap
        // never gets a zero size.
        Bitmap window = Bitmap.createBitmap(Math.max(1, Math.min(fullWidth, activity.screenWidth)),
                Math.max(1, Math.min(fullHeight, activity.screenHeight)), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(window);
        // Shifting the canvas by the offsets makes the copied region start at the pan position.
        canvas.translate(-activity.offsetX, -activity.offsetY);
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        canvas.drawBitmap(bitmap, m, paint);
        activity.reviewView.setImageBitmap(window);
    }
}
