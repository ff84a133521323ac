/*
 * Reads image files. decodeRawData returns the raw bytes. decode first registers a
 * DecodeCancelListener on the job, then makes a bounds-only pass, picks a power-of-two sample size
 * from targetSize, and decodes the pixels with ARGB_8888 preferred. Cancellation is checked after
 * each pass, and a bitmap without a config is copied before it is returned.
 */
package com.solronia.snap.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.solronia.snap.common.Utils;
import com.solronia.snap.util.JobContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;

final class ImageDecoder {
    private ImageDecoder() {
    }

    /**
     * The file's bytes, or null when it cannot be read.
     */
    static byte[] decodeRawData(String filePath) {
        try {
            // Reads the whole file into one array.
            return Files.readAllBytes(new File(filePath).toPath());
        } catch (IOException e) {
            Log.w("ImageDecoder", "cannot read " + filePath, e);
            return null;
        }
    }

    static void configureOptions(BitmapFactory.Options options) {
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
    }

    /**
     * A bitmap without a config gets an ARGB_8888 copy.
     */
    static Bitmap finishBitmap(Bitmap bitmap) {
        // Null passes through, and a bitmap with a known config is returned as is.
        if (bitmap == null || bitmap.getConfig() != null) {
            return bitmap;
        }
        Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        // The copy replaces the original, which is recycled, so callers must use only the returned
        // bitmap.
        bitmap.recycle();
        return copy;
    }

    /**
     * Decodes the file subsampled by a power of two, keeping the side that must reach targetSize
     * (the shorter one for the square type 2, else the longer) at or above it. Null when
     * cancelled or undecodable.
     */
    static Bitmap decode(JobContext jc, String filePath, BitmapFactory.Options options,
                         int targetSize, int type) {
        // Registered before either pass, so cancelling can stop whichever decode is running.
        jc.setCancelListener(new DecodeCancelListener(options));
        options.inSampleSize = 1;
        // The first pass fills only outWidth and outHeight and allocates no pixels.
        options.inJustDecodeBounds = true;
        decodeFile(filePath, options);
        // A size of zero or below means the bounds pass could not read the image.
        if (jc.isCancelled() || options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int side = type == 2 ? Math.min(options.outWidth, options.outHeight)
                : Math.max(options.outWidth, options.outHeight);
        // Example: a 4000x3000 photo with targetSize 640 and type 1 gives side 4000, ratio 6 and
        // sample size 4, so the result is 1000x750. Rounding down keeps the chosen side at or
        // above targetSize.
        int ratio = side / targetSize;
        options.inSampleSize = ratio > 1 ? Utils.floorPowerOfTwo(ratio) : 1;
        options.inJustDecodeBounds = false;
        configureOptions(options);
        Bitmap bitmap = decodeFile(filePath, options);
        // A bitmap decoded after cancellation is dropped, and null is returned.
        return jc.isCancelled() ? null : finishBitmap(bitmap);
    }

    private static Bitmap decodeFile(String filePath, BitmapFactory.Options options) {
        try (FileInputStream in = new FileInputStream(filePath)) {
            // try-with-resources closes the stream; decodeStream returns null for data it cannot
            // decode.
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            Log.w("ImageDecoder", "cannot read " + filePath, e);
            return null;
        }
    }
}
