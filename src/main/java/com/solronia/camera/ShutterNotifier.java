/*
 * Calls the capture callback's shutter listener; it is posted to the UI thread only when that
 * listener is non-null.
 */
package com.solronia.camera;

final class ShutterNotifier implements Runnable  {
    final CaptureResultCallback captureCallback;

    ShutterNotifier(CaptureResultCallback callback) {
        captureCallback = callback;
    }

    @Override
    public final void run() {
        captureCallback.shutterListener.onShutter();
    }
}
