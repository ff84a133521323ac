/*
 * Passes a successful autofocus result to the camera manager's autoFocusCallback when the main
 * handler runs it.
 */
package com.solronia.camera;

/**
 * Reports a successful autofocus. Posted to the main handler by Camera2Proxy.notifyCallbacks.
 */
final class NotifyAutoFocusRunnable implements Runnable {
    final Camera2Proxy camera;

    NotifyAutoFocusRunnable(Camera2Proxy camera) {
        this.camera = camera;
    }

    @Override
    public final void run() {
        camera.manager.autoFocusCallback.onAutoFocus(true);
    }
}
