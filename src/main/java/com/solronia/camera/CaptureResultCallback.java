/*
 * Relays the camera's per-capture callbacks. When a capture starts, it posts a shutter notice to
 * the UI thread. When a capture completes in raw mode, it stores the result on the shared
 * Camera2Proxy and, if the raw image came first, reports the picture. It works with
 * RawReaderListener through lastResult and rawImagePending, so either order of arrival leads to a
 * report.
 */
package com.solronia.camera;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.util.Log;

final class CaptureResultCallback extends CameraCaptureSession.CaptureCallback {
    final ShutterListener shutterListener;
    final PictureCallback imageSaver;
    final Camera2Proxy camera;

    CaptureResultCallback(Camera2Proxy camera, ShutterListener listener, PictureCallback callback) {
        this.camera = camera;
        shutterListener = listener;
        imageSaver = callback;
    }

    @Override
    public final void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
        if (shutterListener != null) {
            // Posting through the activity makes onShutter run on the UI thread rather than on the
            // camera callback thread.
            CameraActivity.sInstance.runOnUiThread(new ShutterNotifier(this));
        }
    }

    @Override
    public final void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
        if (camera.manager.parameters.rawCapture) {
            camera.lastResult = result;
            // The raw image arrived before its capture result; report it now.
            if (camera.rawImagePending) {
                final byte[] buffer = "rawImage".getBytes();
                imageSaver.onPictureTaken(buffer);
                camera.rawImagePending = false;
            }
        }

        Log.i("Camera2impl", "onCaptureCompletedsnap:" + result.get(CaptureResult.SENSOR_SENSITIVITY));
    }
}
