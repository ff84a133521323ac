/*
 * Callbacks for requested zoom levels and for the start and end of focusing.
 */
package com.solronia.camera.ui2;

/**
 * Receives zoom requests and the start and end of focusing.
 */
public interface ZoomListener {
    public void onZoomChanged(int requestedZoom);
    public void onFocusStart();
    public void onFocusEnd();
}
