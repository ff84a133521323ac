/*
 * Base class for thumbnail jobs. Subclasses supply decodeThumbnail, and run sizes the result: for
 * type 2 it crops a centred square and scales it to targetSize, otherwise it shrinks the bitmap so
 * the longer side fits targetSize and never enlarges it.
 */
package com.solronia.snap.data;

import android.graphics.Bitmap;

import com.solronia.snap.app.GalleryActivity;
import com.solronia.snap.util.Job;
import com.solronia.snap.util.JobContext;

/**
 * A thumbnail job: decodes through decodeThumbnail, then fits the bitmap to targetSize, a
 * centre-cropped square for type 2, else the longer side at most targetSize. Null when cancelled.
 */
public abstract class ImageRequest implements Job {
    private final int type;
    private final int targetSize;

    ImageRequest(GalleryActivity activity, MediaPath path, long timeModified, int type,
                 int targetSize) {
        this.type = type;
        this.targetSize = targetSize;
    }

    public abstract Bitmap decodeThumbnail(JobContext jc, int type);

    @Override
    public Object run(JobContext jc) {
        Bitmap bitmap = decodeThumbnail(jc, type);
        if (bitmap == null || jc.isCancelled()) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (type == 2) {
            int side = Math.min(width, height);
            // The offsets centre the square: 1000x750 gives side 750, x offset 125 and y offset 0.
            Bitmap square = Bitmap.createBitmap(bitmap, (width - side) / 2, (height - side) / 2,
                    side, side);
            return Bitmap.createScaledBitmap(square, targetSize, targetSize, true);
        }
        // Example: 1000x750 with targetSize 640 gives scale 0.64 and a 640x480 result.
        float scale = (float) targetSize / Math.max(width, height);
        // A bitmap already within targetSize is returned unchanged.
        if (scale >= 1f) {
            return bitmap;
        }
        // Each side keeps at least 1 pixel, so very thin images still scale.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)),
                Math.max(1, Math.round(height * scale)), true);
    }
}
