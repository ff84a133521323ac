// Stands in for missing native code: the HDR libraries (cpudetect, jni_filtershow_filters, dzalign)
// behind PhotoModule.nativeBitmaptoFrame/nativeHDR/nativeCores/nativeHasV7/nativeHasNEON.
// Plain Java exposure fusion of three frames (slot 0 = under, 1 = over, 2 = normal) into NV21.
package com.solronia.camera;

import android.graphics.Bitmap;

public final class HdrNative {
    private static final int[][] slots = new int[3][];
    private static int frameWidth;
    private static int frameHeight;

    private HdrNative() {
    }

    /** Stands in for System.loadLibrary of the HDR libraries: nothing to load. */
    public static void loadLibrary(String name) {
    }

    public static int cores() {
        return Runtime.getRuntime().availableProcessors();
    }

    public static boolean hasV7() {
        return false;
    }

    public static boolean hasNEON() {
        return false;
    }

    /** Copies the bitmap, scaled to w x h when its size differs, into the slot. */
    public static void bitmapToFrame(Bitmap bitmap, int w, int h, int slot) {
        Bitmap src = bitmap;
        if (src.getWidth() != w || src.getHeight() != h) {
            src = Bitmap.createScaledBitmap(bitmap, w, h, true);
        }
        int[] argb = new int[w * h];
        src.getPixels(argb, 0, w, 0, 0, w, h);
        if (src != bitmap) {
            src.recycle();
        }
        setFrame(slot, argb, w, h);
    }

    public static synchronized void setFrame(int slot, int[] argb, int w, int h) {
        slots[slot] = argb;
        frameWidth = w;
        frameHeight = h;
    }

    /**
     * Merges the three slots into out as NV21 (size of the last frame set). Weights favour
     * well-exposed, saturated pixels; filterSize smooths the weight maps; antiGhost drops a frame
     * where it strays from the normal frame; threshold (-1 off) drops the brighter frames above
     * that luma; scaling (-1 off, 32 = 1x) is a gain; gcontrast (0..100) the strength of an
     * S-curve, contrast (0..400) a local-contrast boost of contrast/100, saturation (0..768) a
     * saturation boost of saturation/256; 0 leaves each unchanged. mode is not used: there is one
     * fusion.
     */
    public static synchronized void hdr(byte[] out, int contrast, int mode, int saturation,
            int gcontrast, int scaling, int threshold, int antiGhost, int filterSize) {
        int w = frameWidth;
        int h = frameHeight;
        int n = w * h;
        if (out == null || out.length < n + n / 2 || slots[0] == null || slots[1] == null
                || slots[2] == null) {
            return;
        }
        float[][] weights = new float[3][n];
        int[] normal = slots[2];
        for (int f = 0; f < 3; f++) {
            int[] px = slots[f];
            if (px.length < n) {
                return;
            }
            float gain = meanLuma(normal, n) / Math.max(1f, meanLuma(px, n));
            for (int i = 0; i < n; i++) {
                int c = px[i];
                float r = ((c >> 16) & 255) / 255f;
                float g = ((c >> 8) & 255) / 255f;
                float b = (c & 255) / 255f;
                float y = 0.299f * r + 0.587f * g + 0.114f * b;
                float m = (r + g + b) / 3f;
                float sat = (float) Math.sqrt(((r - m) * (r - m) + (g - m) * (g - m) + (b - m) * (b - m)) / 3f);
                float well = (float) Math.exp(-(y - 0.5f) * (y - 0.5f) / 0.08f);
                float wgt = well * (0.2f + sat);
                if (f != 2 && antiGhost > 0) {
                    float diff = Math.abs(y * gain - luma(normal[i]) / 255f) * 255f;
                    if (diff > antiGhost) {
                        wgt *= 0.01f;
                    }
                }
                if (threshold >= 0 && f != 0 && y * 255f > threshold) {
                    wgt *= 0.01f;
                }
                weights[f][i] = wgt + 1e-6f;
            }
            int radius = Math.max(1, filterSize * Math.min(w, h) / 2000);
            boxBlur(weights[f], w, h, radius);
        }
        float[] rgb = new float[n * 3];
        for (int i = 0; i < n; i++) {
            float sum = weights[0][i] + weights[1][i] + weights[2][i];
            for (int f = 0; f < 3; f++) {
                float wt = weights[f][i] / sum;
                int c = slots[f][i];
                rgb[i * 3] += wt * ((c >> 16) & 255);
                rgb[i * 3 + 1] += wt * ((c >> 8) & 255);
                rgb[i * 3 + 2] += wt * (c & 255);
            }
        }
        // Local contrast: luma detail against a blurred base, scaled by contrast/100.
        float[] base = new float[n];
        for (int i = 0; i < n; i++) {
            base[i] = 0.299f * rgb[i * 3] + 0.587f * rgb[i * 3 + 1] + 0.114f * rgb[i * 3 + 2];
        }
        float[] blurred = base.clone();
        boxBlur(blurred, w, h, Math.max(1, Math.min(w, h) / 16));
        float local = 1f + contrast / 100f;
        float gainAll = scaling > 0 ? scaling / 32f : 1f;
        float satGain = 1f + saturation / 256f;
        float curve = gcontrast / 100f;
        int[] result = new int[n];
        for (int i = 0; i < n; i++) {
            float y = base[i];
            float ny = blurred[i] + (y - blurred[i]) * local;
            int rgbOut = 0;
            for (int ch = 0; ch < 3; ch++) {
                float v = rgb[i * 3 + ch] + (ny - y);
                v = ny + (v - ny) * satGain;
                v = clamp01(v * gainAll / 255f);
                // S-curve around mid grey
                v = v + (v * v * (3f - 2f * v) - v) * curve;
                rgbOut = (rgbOut << 8) | (int) (clamp01(v) * 255f + 0.5f);
            }
            result[i] = 0xff000000 | rgbOut;
        }
        argbToNv21(result, w, h, out);
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }

    private static int luma(int c) {
        return (299 * ((c >> 16) & 255) + 587 * ((c >> 8) & 255) + 114 * (c & 255)) / 1000;
    }

    private static float meanLuma(int[] px, int n) {
        long sum = 0;
        for (int i = 0; i < n; i++) {
            sum += luma(px[i]);
        }
        return n == 0 ? 0f : sum / (float) n;
    }

    private static void boxBlur(float[] a, int w, int h, int r) {
        float[] tmp = new float[a.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float s = 0;
                int c = 0;
                for (int k = Math.max(0, x - r); k <= Math.min(w - 1, x + r); k++) {
                    s += a[y * w + k];
                    c++;
                }
                tmp[y * w + x] = s / c;
            }
        }
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                float s = 0;
                int c = 0;
                for (int k = Math.max(0, y - r); k <= Math.min(h - 1, y + r); k++) {
                    s += tmp[k * w + x];
                    c++;
                }
                a[y * w + x] = s / c;
            }
        }
    }

    /** ARGB to NV21: full luma plane, then interleaved V/U for each 2x2 block. */
    public static void argbToNv21(int[] argb, int w, int h, byte[] out) {
        for (int i = 0; i < w * h; i++) {
            int c = argb[i];
            int r = (c >> 16) & 255;
            int g = (c >> 8) & 255;
            int b = c & 255;
            out[i] = (byte) clamp((66 * r + 129 * g + 25 * b + 128 >> 8) + 16);
        }
        int uv = w * h;
        for (int y = 0; y < h; y += 2) {
            for (int x = 0; x < w; x += 2) {
                int c = argb[y * w + x];
                int r = (c >> 16) & 255;
                int g = (c >> 8) & 255;
                int b = c & 255;
                int idx = uv + (y / 2) * w + x;
                if (idx + 1 < out.length) {
                    out[idx] = (byte) clamp((112 * r - 94 * g - 18 * b + 128 >> 8) + 128);
                    out[idx + 1] = (byte) clamp((-38 * r - 74 * g + 112 * b + 128 >> 8) + 128);
                }
            }
        }
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
}
