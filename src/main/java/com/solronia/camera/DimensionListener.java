/*
 * Callback contract that reports a new width and height together in one call.
 */
package com.solronia.camera;

public interface DimensionListener {
    void onSizeChanged(int width, int height);
}
