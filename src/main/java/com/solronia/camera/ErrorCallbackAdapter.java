/*
 * Bridges the Samsung SDK's error callback to an ErrorListener and passes on only the integer
 * code; the stored handler is not read in this class.
 */
package com.solronia.camera;

import com.sec.android.seccamera.SecCamera;

/**
 * Hands SDK errors to the listener; it is created for a null listener too.
 */
final class ErrorCallbackAdapter implements SecCamera.ErrorCallback {
    final CameraMessageHandler handler;
    final ErrorListener listener;

    ErrorCallbackAdapter(CameraMessageHandler handler, ErrorListener listener) {
        this.handler = handler;
        this.listener = listener;
    }

    @Override
    public final void onError(int error, SecCamera camera) {
        // With a null listener, SDK errors are dropped without a report.
        if (listener != null) {
            listener.onError(error);
        }
    }
}
