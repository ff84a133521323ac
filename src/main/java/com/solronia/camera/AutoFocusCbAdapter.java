/*
 * Adapts SecCamera's integer autofocus callback to the manager's AutoFocusMoveCallback, looking up
 * the current callback on every event.
 */
package com.solronia.camera;

import com.sec.android.seccamera.SecCamera;

/**
 * Continuous-focus results as ints: 2 while the lens moves, above 2 when it stops. They go to the
 * manager's move callback, as AutoFocusCallbackAdapter does for results of 2 or more.
 */
final class AutoFocusCbAdapter implements SecCamera.AutoFocusCallback {
    final CameraMessageHandler handler;

    AutoFocusCbAdapter(CameraMessageHandler handler) {
        this.handler = handler;
    }

    @Override
    public final void onAutoFocus(int focusResult, SecCamera camera) {
        AutoFocusMoveCallback cb = handler.manager.focusMoveCallback;
        // Results below 2 are dropped; 2 gives moving true, and 3 or more gives moving false.
        if (focusResult >= 2 && cb != null) {
            cb.onAutoFocusMoving(focusResult == 2);
        }
    }
}
