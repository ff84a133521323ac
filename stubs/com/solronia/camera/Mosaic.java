// Stand-in for the panorama stitcher, a native (GPU + C) library that is not in the tree. This
// plain Java version tracks the NV21 frames it is given (shift between consecutive frames from
// their luma column/row profiles) and joins the kept frames into one ARGB image.
package com.solronia.camera;

import java.util.ArrayList;

final class Mosaic {
    static final int OK = 0;
    static final int ERROR = 1;
    static final int CANCELLED = 2;

    private int frameWidth;
    private int frameHeight;
    private int sourceWidth;
    private int sourceHeight;
    private byte[] source;
    private float[] lastColumns;
    private float[] lastRows;
    private int tx;
    private int ty;
    private int lastKeptX;
    private int lastKeptY;
    private int frameCount;
    private final ArrayList<byte[]> frames = new ArrayList<byte[]>();
    private final ArrayList<int[]> offsets = new ArrayList<int[]>();
    private volatile boolean cancelled;
    private volatile int progress;
    private int[] result;
    private int resultWidth;
    private int resultHeight;

    /** Starts a new mosaic for frames of this size. */
    synchronized void init(int width, int height) {
        reset();
        frameWidth = width;
        frameHeight = height;
        cancelled = false;
    }

    /** Size of the GPU source image; translations are reported in its pixels. */
    void setSourceSize(int width, int height) {
        sourceWidth = width;
        sourceHeight = height;
    }

    /** The newest camera frame (NV21), to be aligned by the next setSourceImageFromGPU. */
    void setSourceImage(byte[] frame) {
        source = frame;
    }

    /**
     * Aligns the newest frame with the previous one and adds it. Returns a row-major 3x3
     * transform of the frame ([2] tx, [5] ty in source pixels) and at [9] the frames used.
     */
    synchronized float[] setSourceImageFromGPU() {
        byte[] frame = source;
        if (frame != null && frame.length >= frameWidth * frameHeight && frameWidth > 0) {
            float[] columns = profile(frame, true);
            float[] rows = profile(frame, false);
            if (lastColumns != null) {
                tx += bestShift(lastColumns, columns);
                ty += bestShift(lastRows, rows);
            }
            lastColumns = columns;
            lastRows = rows;
            frameCount++;
            // Frames are kept for the stitch once they moved an eighth of the frame.
            if (frames.isEmpty() || Math.abs(tx - lastKeptX) >= frameWidth / 8
                    || Math.abs(ty - lastKeptY) >= frameHeight / 8) {
                frames.add(frame.clone());
                offsets.add(new int[] {tx, ty});
                lastKeptX = tx;
                lastKeptY = ty;
            }
            source = null;
        }
        float sx = frameWidth == 0 ? 1f : (float) sourceWidth / frameWidth;
        float sy = frameHeight == 0 ? 1f : (float) sourceHeight / frameHeight;
        return new float[] {1, 0, tx * sx, 0, 1, ty * sy, 0, 0, 1, frameCount};
    }

    /** Mean luma of every column (or row). */
    private float[] profile(byte[] frame, boolean columns) {
        int n = columns ? frameWidth : frameHeight;
        float[] p = new float[n];
        for (int y = 0; y < frameHeight; y++) {
            for (int x = 0; x < frameWidth; x++) {
                p[columns ? x : y] += frame[y * frameWidth + x] & 0xff;
            }
        }
        float count = columns ? frameHeight : frameWidth;
        for (int i = 0; i < n; i++) {
            p[i] /= count;
        }
        return p;
    }

    /**
     * The shift s (within a quarter of the length) for which cur[i] best matches prev[i + s].
     * Shifts are tried from 0 outwards, so a flat profile gives no shift.
     */
    private static int bestShift(float[] prev, float[] cur) {
        int n = cur.length;
        int best = 0;
        float bestCost = Float.MAX_VALUE;
        for (int k = 0; k <= n / 2; k++) {
            int s = (k % 2 == 0) ? k / 2 : -(k + 1) / 2;
            float cost = 0;
            int from = Math.max(0, -s);
            int to = Math.min(n, n - s);
            for (int i = from; i < to; i++) {
                cost += Math.abs(cur[i] - prev[i + s]);
            }
            cost /= (to - from);
            if (cost < bestCost - 0.01f) {
                bestCost = cost;
                best = s;
            }
        }
        return best;
    }

    /**
     * Joins the kept frames (hires: full size, else half). The quick preview needs one frame,
     * the full stitch two. Returns OK, ERROR or CANCELLED.
     */
    synchronized int createMosaic(boolean hires) {
        progress = 0;
        result = null;
        int n = frames.size();
        if (cancelled) {
            return CANCELLED;
        }
        if (n < (hires ? 2 : 1)) {
            return ERROR;
        }
        int scale = hires ? 1 : 2;
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE,
                maxY = Integer.MIN_VALUE;
        for (int[] o : offsets) {
            minX = Math.min(minX, o[0]);
            maxX = Math.max(maxX, o[0]);
            minY = Math.min(minY, o[1]);
            maxY = Math.max(maxY, o[1]);
        }
        int width = (maxX - minX + frameWidth) / scale;
        int height = (maxY - minY + frameHeight) / scale;
        int[] out = new int[width * height];
        for (int k = 0; k < n; k++) {
            if (cancelled) {
                return CANCELLED;
            }
            byte[] f = frames.get(k);
            int ox = offsets.get(k)[0] - minX;
            int oy = offsets.get(k)[1] - minY;
            for (int y = oy / scale; y < (oy + frameHeight) / scale; y++) {
                for (int x = ox / scale; x < (ox + frameWidth) / scale; x++) {
                    int fx = Math.min(x * scale - ox, frameWidth - 1);
                    int fy = Math.min(y * scale - oy, frameHeight - 1);
                    if (fx >= 0 && fy >= 0) {
                        out[y * width + x] = argb(f, fx, fy);
                    }
                }
            }
            progress = (k + 1) * 100 / n;
        }
        result = out;
        resultWidth = width;
        resultHeight = height;
        return OK;
    }

    /** NV21 pixel to ARGB (BT.601). */
    private int argb(byte[] f, int x, int y) {
        int lum = f[y * frameWidth + x] & 0xff;
        int uv = frameWidth * frameHeight + (y / 2) * frameWidth + (x & ~1);
        int v = uv + 1 < f.length ? (f[uv] & 0xff) - 128 : 0;
        int u = uv + 1 < f.length ? (f[uv + 1] & 0xff) - 128 : 0;
        int r = clamp(lum + 1.402f * v);
        int g = clamp(lum - 0.344f * u - 0.714f * v);
        int b = clamp(lum + 1.772f * u);
        return 0xff000000 | (r << 16) | (g << 8) | b;
    }

    private static int clamp(float c) {
        return c < 0 ? 0 : c > 255 ? 255 : (int) c;
    }

    /** Progress (0..100) of the running createMosaic; cancel stops it. */
    int reportProgress(boolean hires, boolean cancel) {
        if (cancel) {
            cancelled = true;
        }
        return progress;
    }

    int[] getFinalMosaic() {
        return result;
    }

    int getMosaicWidth() {
        return resultWidth;
    }

    int getMosaicHeight() {
        return resultHeight;
    }

    /** Frees the frames and the result. */
    synchronized void reset() {
        frames.clear();
        offsets.clear();
        lastColumns = null;
        lastRows = null;
        source = null;
        result = null;
        tx = ty = lastKeptX = lastKeptY = frameCount = 0;
        progress = 0;
    }
}
