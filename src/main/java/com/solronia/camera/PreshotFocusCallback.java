/*
 * Turns the first completed precapture result into a still capture by passing the stored shutter,
 * raw and JPEG callbacks to Camera2Proxy.captureStill.
 */
package com.solronia.camera;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;

/**
 * Result of the AE precapture trigger: once it completes, the still capture is taken, once.
 */
final class PreshotFocusCallback extends CameraCaptureSession.CaptureCallback {
    final Camera2Proxy camera;
    final ShutterListener shutterListener;
    final PictureCallback rawCallback;
    final PictureCallback jpegCallback;
    /**
     * Set on the first completion and never cleared, so later results are ignored and each
     * instance starts at most one capture.
     */
    private boolean captured;

    PreshotFocusCallback(Camera2Proxy camera, ShutterListener shutter, PictureCallback raw, PictureCallback jpeg) {
        this.camera = camera;
        shutterListener = shutter;
        rawCallback = raw;
        jpegCallback = jpeg;
    }

    @Override
    public final void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
        if (captured) return;
        captured = true;
        camera.captureStill(shutterListener, rawCallback, jpegCallback);
    }
}
