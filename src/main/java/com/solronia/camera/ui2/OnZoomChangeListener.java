package com.solronia.camera.ui2;

/**
 * Type of PieMenu's indicator field; nothing calls it.
 */
public interface OnZoomChangeListener {
}
