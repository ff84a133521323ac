package com.solronia.camera;

final class PendingTask implements Runnable {
    final Camera2Proxy camera;

    PendingTask(Camera2Proxy camera2) {
        camera = camera2;
    }

    @Override
    public final void run() {
        if (camera.focusMoveCallback != null) {
            AutoFocusMoveCallback listener = camera.focusMoveCallback;
            Camera2Proxy camera2 = camera.manager.device;
            // Reports focus starting to move, only when a listener is set.
            listener.onAutoFocusMoving(true);
        }
    }
}
