/*
 * Replaces YuvImage.compressToJpeg under Robolectric: every NV21 pixel becomes an opaque ARGB
 * value computed in integer arithmetic, the bitmap is cut to the requested rectangle, and Bitmap's
 * JPEG encoder writes the stream.
 */
package com.solronia.camera;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/** The host has no YuvImage natives: NV21 is turned into ARGB here and compressed by Bitmap. */
@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject
    private YuvImage real;

    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
        byte[] d = real.getYuvData();
        int w = real.getWidth();
        int h = real.getHeight();
        int[] argb = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // NV21 keeps w*h luma bytes followed by one V,U pair per 2x2 block, so for w=4,
                // x=3, y=3 the pair starts at 16 + 1*4 + 2 = 22.
                int uv = w * h + (y / 2) * w + (x & ~1);
                // The coefficients are scaled by 1024 and the shift by 10 undoes that scaling:
                // luma 235 gives (219*1192)>>10 = 254, and luma 16 or below gives 0.
                int yy = Math.max(0, (d[y * w + x] & 255) - 16) * 1192;
                int v = (d[uv] & 255) - 128;
                int u = (d[uv + 1] & 255) - 128;
                int r = clamp((yy + 1634 * v) >> 10);
                int g = clamp((yy - 833 * v - 400 * u) >> 10);
                int b = clamp((yy + 2066 * u) >> 10);
                argb[y * w + x] = 0xff000000 | r << 16 | g << 8 | b;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
        // The rectangle must lie inside the w by h image.
        bitmap = Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height());
        return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
}
