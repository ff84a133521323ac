/*
 * Tells the auto-focus move callback, when one is set, that focus has started moving by passing
 * true.
 */
package com.solronia.camera;

final class PendingTask implements Runnable {
    final Camera2Proxy camera;

    PendingTask(Camera2Proxy camera) {
        this.camera = camera;
    }

    @Override
    public final void run() {
        if (camera.focusMoveCallback != null) {
            AutoFocusMoveCallback listener = camera.focusMoveCallback;
            listener.onAutoFocusMoving(true);
        }
    }
}
