/*
 * Callbacks through which FocusManager drives focus, exposure lock and face detection on the
 * camera.
 */
package com.solronia.camera;

public interface FocusListener {
    void cancelAutoFocus();

    boolean isFocusComplete();

    void onFocusStarted();

    void toggleAeLock();

    void startFaceDetection();

    void stopFaceDetection();
}
