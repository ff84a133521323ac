/*
 * Decodes thumbnails for a LocalImage. Files ending in dng are decoded through DngUtil and stamped
 * with a centered RAW label. For type 2, other files try the thumbnail embedded in EXIF first.
 * Everything else, or a failed EXIF attempt, falls back to ImageDecoder.decode with the target
 * size for the type.
 */
package com.solronia.snap.data;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.util.Log;

import com.solronia.camera.DngUtil;
import com.solronia.snap.app.GalleryActivity;
import com.solronia.snap.common.Utils;
import com.solronia.snap.util.JobContext;

public final class LocalImageRequest extends ImageRequest {

    final LocalImage item;
    private String filePath;

    LocalImageRequest(LocalImage image, GalleryActivity activity, MediaPath path,
                      long timeModified, int type, String filePath) {
        super(activity, path, timeModified, type, LocalMediaObject.getTargetSize(type));
        this.item = image;
        this.filePath = filePath;
    }

    @Override
    public Bitmap decodeThumbnail(JobContext jc, int type) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Config.ARGB_8888;
        Bitmap bitmap = null;
        int targetSize = LocalMediaObject.getTargetSize(type);
        // The suffix check is case-sensitive. A null DNG decode returns null with no fallback.
        if (filePath.endsWith("dng")) {
            bitmap = DngUtil.decodeDng(filePath);
            if (bitmap == null) return null;
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            paint.setTextSize(256);
            paint.setARGB(0xff, 0xff, 0xff, 0xff);
            paint.setShadowLayer(16.0f, 0.0f, 0.0f, Color.BLACK);
            float textWidth = paint.measureText("RAW");
            Rect bounds = new Rect();
            String raw = "RAW";
            paint.getTextBounds(raw, 0, raw.length(), bounds);
            int textHeight = bounds.height() / 2;
            // The canvas origin moves to the bitmap center and turns back by the image's rotation,
            // so the label is drawn upright relative to the stored orientation. Offsets of half
            // the text width and half the bound height center it.
            canvas.translate(canvas.getWidth()/2, canvas.getHeight()/2);
            canvas.rotate(-item.rotation);
            canvas.drawText(raw, -(int)(textWidth / 2), textHeight, paint);

        } else {

            if (type == 2) {
                byte[] jpegBytes = null;
                try {
                    ExifInterface exif = new ExifInterface(filePath);
                    jpegBytes = exif.getThumbnail();
                } catch (Throwable t) {
                    Log.w("LocalImage", "fail to get exif thumb", t);
                }
                if (jpegBytes != null) {
                    jc.setCancelListener(new DecodeCancelListener(options));
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(
                            jpegBytes, 0, jpegBytes.length, options);
                    // The embedded thumbnail is used only if both sides reach targetSize and the
                    // job was not cancelled during the bounds pass. Otherwise decoding falls
                    // through to the full file.
                    if (!jc.isCancelled()
                            && options.outWidth >= targetSize && options.outHeight >= targetSize) {
                        // Example with targetSize 100: a 512x384 thumbnail gives max(5, 3) = 5,
                        // floored to the power of two 4. A ratio of 19 becomes the multiple of
                        // eight 16.
                        int scale = Math.max(options.outWidth / targetSize,
                                options.outHeight / targetSize);
                        if (scale > 1) {
                            if (scale <= 8) {
                                scale = Utils.floorPowerOfTwo(scale);
                            } else {
                                scale = (scale / 8) * 8;
                            }
                            options.inSampleSize = scale;
                        } else {
                            options.inSampleSize = 1;
                        }
                        options.inJustDecodeBounds = false;
                        ImageDecoder.configureOptions(options);
                        bitmap = BitmapFactory.decodeByteArray(jpegBytes, 0,
                                jpegBytes.length, options);
                        bitmap = ImageDecoder.finishBitmap(bitmap);
                    }
                }
                // A missing or undersized EXIF thumbnail leaves bitmap null, so the full decode
                // below runs.
                if (bitmap != null) return bitmap;
            }
            bitmap = ImageDecoder.decode(jc, filePath, options, targetSize, type);
        }

        return bitmap;
    }
}
