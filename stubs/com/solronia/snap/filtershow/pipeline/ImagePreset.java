// Stands in for the filtershow preset renderer (native/RenderScript filters): a preset is a list
// of simple colour filters named in the loaded string (a built-in name or a saved stack); each
// known word (grayscale/mono/bw, sepia, negative/invert, contrast, brightness) applies in order.
package com.solronia.snap.filtershow.pipeline;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.solronia.snap.filtershow.imageshow.MasterImage;

import java.util.ArrayList;
import java.util.Locale;

public class ImagePreset {
    private final ArrayList<String> filters = new ArrayList<>();

    public void loadFilter(String stack) {
        filters.clear();
        if (stack == null) {
            return;
        }
        for (String word : stack.toLowerCase(Locale.US).split("[^a-z]+")) {
            if (word.equals("grayscale") || word.equals("mono") || word.equals("bw")
                    || word.equals("gray") || word.equals("grey")) {
                filters.add("grayscale");
            } else if (word.equals("sepia") || word.equals("negative") || word.equals("contrast")
                    || word.equals("brightness")) {
                filters.add(word);
            } else if (word.equals("invert")) {
                filters.add("negative");
            }
        }
    }

    /** Crops to MasterImage's original bounds when they lie inside the bitmap and differ from it. */
    public Bitmap applyGeometry(Bitmap bitmap, FilterEnvironment environment) {
        Rect r = MasterImage.getImage().originalBounds;
        if (r == null || (r.left == 0 && r.top == 0 && r.width() == bitmap.getWidth()
                && r.height() == bitmap.getHeight()) || r.isEmpty() || r.right > bitmap.getWidth()
                || r.bottom > bitmap.getHeight() || r.left < 0 || r.top < 0) {
            return bitmap;
        }
        return Bitmap.createBitmap(bitmap, r.left, r.top, r.width(), r.height());
    }

    public Bitmap apply(Bitmap bitmap, FilterEnvironment environment) {
        if (filters.isEmpty()) {
            return bitmap;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        for (String f : filters) {
            for (int i = 0; i < px.length; i++) {
                int c = px[i];
                int r = (c >> 16) & 255;
                int g = (c >> 8) & 255;
                int b = c & 255;
                int y = (299 * r + 587 * g + 114 * b) / 1000;
                switch (f) {
                    case "grayscale":
                        r = y;
                        g = y;
                        b = y;
                        break;
                    case "sepia":
                        r = y * 240 / 200;
                        g = y * 200 / 200;
                        b = y * 145 / 200;
                        break;
                    case "negative":
                        r = 255 - r;
                        g = 255 - g;
                        b = 255 - b;
                        break;
                    case "contrast":
                        r = (r - 128) * 3 / 2 + 128;
                        g = (g - 128) * 3 / 2 + 128;
                        b = (b - 128) * 3 / 2 + 128;
                        break;
                    default:
                        r += 32;
                        g += 32;
                        b += 32;
                        break;
                }
                px[i] = (c & 0xff000000) | clamp(r) << 16 | clamp(g) << 8 | clamp(b);
            }
        }
        Bitmap out = bitmap.isMutable() ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, true);
        out.setPixels(px, 0, w, 0, 0, w, h);
        return out;
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
}
