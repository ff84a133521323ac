/*
 * Adapts the camera SDK's zoom callback to ZoomListener. Only the zoom value is passed on; the
 * stopped flag and the camera object are not.
 */
package com.solronia.camera;

import com.sec.android.seccamera.SecCamera;

/**
 * Hands each zoom value the SDK reaches to the zoom listener.
 */
final class ZoomChangeAdapter implements SecCamera.OnZoomChangeListener {
    final CameraMessageHandler handler;
    final ZoomListener listener;

    ZoomChangeAdapter(CameraMessageHandler handler, ZoomListener listener) {
        this.handler = handler;
        this.listener = listener;
    }

    @Override
    public final void onZoomChange(int zoomValue, boolean stopped, SecCamera camera) {
        listener.onZoomChanged(zoomValue);
    }
}
