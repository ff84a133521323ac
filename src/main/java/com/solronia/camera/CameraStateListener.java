package com.solronia.camera;

/**
 * Receives camera switch requests and preview start and stop events.
 */
public interface CameraStateListener {
    void requestCameraSwitch(int cameraId);

    void onPreviewStarted();

    void onPreviewStopped();
}
