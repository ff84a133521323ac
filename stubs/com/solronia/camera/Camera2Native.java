// Stands in for missing native code: the library behind Camera2ManagerImpl's nativeCopyBuffer,
// nativeProcessHdr and nativeProcessLowlight (YUV burst copy, 3-frame HDR merge, low-light merge),
// which also reported progress through Camera2ManagerImpl.YuvCallBack. Plain Java: frames are kept
// as NV21; low light is their average; HDR is HdrNative's exposure fusion.
package com.solronia.camera;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public final class Camera2Native {
    private static final List<byte[]> frames = new ArrayList<>();
    private static int frameWidth;
    private static int frameHeight;

    private Camera2Native() {
    }

    /** Copies one YUV_420_888 image (planes Y, U, V) into the burst as NV21. */
    public static synchronized void copyBuffer(ByteBuffer[] planes, int w, int h, int chromaRowStride,
            int chromaPixelStride, int yRowStride) {
        if (w != frameWidth || h != frameHeight) {
            frames.clear();
            frameWidth = w;
            frameHeight = h;
        }
        byte[] nv21 = new byte[w * h + 2 * ((w + 1) / 2) * ((h + 1) / 2)];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                nv21[y * w + x] = planes[0].get(y * yRowStride + x);
            }
        }
        int cw = (w + 1) / 2;
        for (int y = 0; y < (h + 1) / 2; y++) {
            for (int x = 0; x < cw; x++) {
                int src = y * chromaRowStride + x * chromaPixelStride;
                int dst = w * h + (y * cw + x) * 2;
                nv21[dst] = planes[2].get(src);
                nv21[dst + 1] = planes[1].get(src);
            }
        }
        frames.add(nv21);
    }

    /** Averages the copied frames into bitmap (w x h) and empties the burst. strength is not used. */
    public static synchronized void processLowlight(Camera2ManagerImpl impl, Bitmap bitmap, int w, int h,
            int strength) {
        if (frames.isEmpty() || w != frameWidth || h != frameHeight) {
            frames.clear();
            return;
        }
        int[] sum = new int[frames.get(0).length];
        for (int f = 0; f < frames.size(); f++) {
            byte[] frame = frames.get(f);
            for (int i = 0; i < sum.length; i++) {
                sum[i] += frame[i] & 255;
            }
            impl.YuvCallBack(0, 90 * (f + 1) / frames.size());
        }
        byte[] mean = new byte[sum.length];
        for (int i = 0; i < sum.length; i++) {
            mean[i] = (byte) ((sum[i] + frames.size() / 2) / frames.size());
        }
        frames.clear();
        bitmap.setPixels(nv21ToArgb(mean, w, h), 0, w, 0, 0, w, h);
        impl.YuvCallBack(0, 100);
        impl.YuvCallBack(1, -1);
    }

    /**
     * Fuses the first three copied frames (normal, darker, brighter, in capture order) into out as
     * NV21 with HdrNative.hdr, which takes the same tuning arguments, and empties the burst.
     */
    public static synchronized void processHdr(Camera2ManagerImpl impl, byte[] out, int contrast, int mode,
            int saturation, int gcontrast, int scaling, int threshold, int antiGhost, int filterSize) {
        if (frames.size() >= 3) {
            int[] slotOfFrame = {2, 0, 1};
            for (int f = 0; f < 3; f++) {
                HdrNative.setFrame(slotOfFrame[f], nv21ToArgb(frames.get(f), frameWidth, frameHeight),
                        frameWidth, frameHeight);
            }
            impl.YuvCallBack(0, 30);
            HdrNative.hdr(out, contrast, mode, saturation, gcontrast, scaling, threshold, antiGhost, filterSize);
            impl.YuvCallBack(0, 100);
        }
        frames.clear();
        impl.YuvCallBack(1, -1);
    }

    private static int[] nv21ToArgb(byte[] nv21, int w, int h) {
        int[] argb = new int[w * h];
        int cw = (w + 1) / 2;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = w * h + ((y / 2) * cw + x / 2) * 2;
                int luma = (nv21[y * w + x] & 255) - 16;
                int v = (nv21[c] & 255) - 128;
                int u = (nv21[c + 1] & 255) - 128;
                int r = clamp((298 * luma + 409 * v + 128) >> 8);
                int g = clamp((298 * luma - 100 * u - 208 * v + 128) >> 8);
                int b = clamp((298 * luma + 516 * u + 128) >> 8);
                argb[y * w + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return argb;
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
}
