/*
 * Passes a failed autofocus result to the camera manager's autoFocusCallback when the main handler
 * runs it.
 */
package com.solronia.camera;

/**
 * Reports a failed autofocus. Posted to the main handler by Camera2Proxy.notifyCallbacks.
 */
final class NotifyAutoFocusDoneRunnable implements Runnable {
    final Camera2Proxy camera;

    NotifyAutoFocusDoneRunnable(Camera2Proxy camera) {
        this.camera = camera;
    }

    @Override
    public final void run() {
        camera.manager.autoFocusCallback.onAutoFocus(false);
    }
}
