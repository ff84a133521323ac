/*
 * onZoomChanged is called once for each value reached.
 */
package com.solronia.camera;

/**
 * Told of each zoom value the camera reaches during a smooth zoom.
 */
public interface ZoomListener {
    void onZoomChanged(int zoomValue);
}
