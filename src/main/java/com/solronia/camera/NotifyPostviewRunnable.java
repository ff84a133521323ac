/*
 * Tells the camera's focusMoveCallback that focus stopped moving, from the main handler it is
 * posted to.
 */
package com.solronia.camera;

/**
 * Reports that focus has stopped moving. Posted to the main handler by Camera2Proxy.notifyCallbacks.
 */
final class NotifyPostviewRunnable implements Runnable {
    final Camera2Proxy camera;

    NotifyPostviewRunnable(Camera2Proxy camera) {
        this.camera = camera;
    }

    @Override
    public final void run() {
        camera.focusMoveCallback.onAutoFocusMoving(false);
    }
}
