package com.solronia.camera;

/**
 * Receives zoom level changes and preview start and stop events.
 */
public interface CameraStateListener {
    void setZoomLevel(int zoomlevel);

    void onPreviewStarted();

    void onPreviewStopped();
}
