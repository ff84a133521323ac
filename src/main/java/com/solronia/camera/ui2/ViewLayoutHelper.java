package com.solronia.camera.ui2;

import android.view.View;

/**
 * Reports the first layout of a view, and every changed layout after it, to its callback.
 */
public final class ViewLayoutHelper implements Layoutable {
    public LayoutCallback callback;
    private boolean pendingLayout;
    private View view;

    public ViewLayoutHelper(View v) {
        view = v;
        pendingLayout = true;
    }

    public final void onLayout(final boolean changed, final int left, final int top,
            final int right, final int bottom) {
        // Without a callback nothing is reported and the first layout stays pending. A callback
        // set later still receives that first layout.
        if (callback != null && (pendingLayout || changed)) {
            pendingLayout = false;
            callback.onPositioned(view, left, top, right, bottom);
        }
    }
}
