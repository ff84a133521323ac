/*
 * Tracks the capture session's state for Camera2Proxy. It stores the session once configured, and
 * it opens sessionConfigured and sessionReady so code blocked on them can go on.
 */
package com.solronia.camera;

import android.hardware.camera2.CameraCaptureSession;
import android.util.Log;

final class SessionStateCallback extends CameraCaptureSession.StateCallback {
    final Camera2Proxy camera;

    SessionStateCallback(Camera2Proxy camera) {
        this.camera = camera;
    }

    @Override
    public final void onActive(CameraCaptureSession session) {
        if (camera.manager.DEBUG) {
            Log.i("Camera2impl", "SessionActive");
        }
    }

    @Override
    public final void onReady(CameraCaptureSession session) {
        if (camera.manager.DEBUG) {
            Log.i("Camera2impl", "SessionReady");
        }
        camera.sessionReady.open();
    }

    @Override
    public final void onConfigured(CameraCaptureSession session) {
        if (camera.manager.DEBUG) {
            Log.i("Camera2impl", "SessionConfigured");
        }
        // The session is stored before sessionConfigured opens, so a waiter that wakes finds it
        // set.
        camera.captureSession = session;
        camera.sessionConfigured.open();
    }

    @Override
    public final void onConfigureFailed(CameraCaptureSession session) {
        Log.e("Camera2impl", "Failed to configure the camera Session for capture");
        // On failure the error listener gets code 1, and sessionConfigured still opens so waiters
        // do not stay blocked; captureSession is not set here.
        if (camera.errorListener != null) {
            camera.errorListener.onError(1);
        }
        camera.sessionConfigured.open();
    }
}
