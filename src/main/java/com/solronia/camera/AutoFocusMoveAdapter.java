/*
 * Forwards SecCamera focus-move events to whatever AutoFocusMoveCallback the manager holds at that
 * moment.
 */
package com.solronia.camera;

import com.sec.android.seccamera.SecCamera;

/**
 * Hands the SDK's focus-move events to the manager's current move callback.
 */
final class AutoFocusMoveAdapter implements SecCamera.AutoFocusMoveCallback {
    final CameraMessageHandler handler;

    AutoFocusMoveAdapter(CameraMessageHandler handler) {
        this.handler = handler;
    }

    @Override
    public final void onAutoFocusMoving(boolean moving, SecCamera camera) {
        // The callback is read on each event, so replacing or clearing it takes effect at once; a
        // null callback drops the event.
        AutoFocusMoveCallback cb = handler.manager.focusMoveCallback;
        if (cb != null) {
            cb.onAutoFocusMoving(moving);
        }
    }
}
