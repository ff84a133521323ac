/*
 * A plain holder filled in by PasmView. Each item keeps a reference to the dial that owns it.
 */
package com.solronia.camera.ui2;

import android.graphics.Bitmap;

/**
 * One mode on the PasmView dial: an icon or a text label, the title shown while turning, and the
 * mode value reported.
 */
final class PasmItem {
    final PasmView view;
    Bitmap bitmap;
    String label;
    String title;
    int value;

    PasmItem(PasmView view) {
        this.view = view;
    }
}
