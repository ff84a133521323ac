package com.solronia.camera.ui2;

/**
 * Receives zoom requests and the start and end of focusing.
 */
public interface ShutterListener {
    public void onZoomChanged(int requestedZoom);
    public void onFocusStart();
    public void onFocusEnd();
}
