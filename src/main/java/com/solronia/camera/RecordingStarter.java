/*
 * Starts recording only while preview is running. It stores the EGL context current on the calling
 * thread in the manager, then sends message 1 to the manager's handler.
 */
package com.solronia.camera;

import android.opengl.EGL14;
import android.util.Log;

final class RecordingStarter implements Runnable {
    final Camera2Proxy camera;

    RecordingStarter(Camera2Proxy camera) {
        this.camera = camera;
    }

    @Override
    public final void run() {
        synchronized (camera.manager.lock) {
            if (!camera.manager.previewing) {
                return;
            }
        }
        // The context is read from whichever thread runs this task; a missing context is only
        // logged, and the message is still sent.
        camera.manager.eglContext = EGL14.eglGetCurrentContext();
        if (camera.manager.DEBUG) {
            Log.i("Camera2impl", "startRecording:" + String.valueOf(camera.manager.eglContext));
        }
        if (camera.manager.eglContext.equals(EGL14.EGL_NO_CONTEXT)) {
            Log.i("Camera2impl", "startRecording: no context");
        }
        camera.manager.mHandler.sendEmptyMessage(1);
    }
}
