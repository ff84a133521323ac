package com.solronia.camera.ui2;

import android.view.View;

/**
 * Listener for receiving layout changes.
 *
 */
public interface LayoutCallback {
    /**
     * Receives the positioned view and the bounds passed to the helper.
     */
    public void onPositioned(View view, int left, int top, int right, int bottom);
}
