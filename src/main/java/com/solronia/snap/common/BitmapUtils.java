/*
 * Small bitmap helpers: a MIME check against a fixed list of image types, and JPEG compression
 * into a byte array.
 */
package com.solronia.snap.common;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

public final class BitmapUtils {
    private static final List<String> SUPPORTED_TYPES = Arrays.asList(
            "image/jpeg", "image/png", "image/webp", "image/bmp", "image/gif");

    private BitmapUtils() {
    }

    /**
     * Types BitmapFactory decodes; null is not one.
     */
    public static boolean isSupportedImageType(String mimeType) {
        // Lower-casing makes the check case-insensitive, so IMAGE/PNG matches.
        return mimeType != null && SUPPORTED_TYPES.contains(mimeType.toLowerCase());
    }

    public static byte[] compressToBytes(Bitmap bitmap, int quality) {
        // The starting capacity only sizes the first buffer; larger output grows it.
        ByteArrayOutputStream out = new ByteArrayOutputStream(65536);
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }
}
