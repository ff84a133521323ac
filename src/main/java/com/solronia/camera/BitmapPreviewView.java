/*
 * PreviewView holding a fixed Bitmap in place of live frames; the bitmap cannot be replaced.
 */
package com.solronia.camera;

import android.graphics.Bitmap;

import com.solronia.snap.ui.PreviewView;

/**
 * Still placeholder shown instead of a live preview.
 */
final class BitmapPreviewView extends PreviewView {
    final Bitmap bitmap;

    BitmapPreviewView(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
