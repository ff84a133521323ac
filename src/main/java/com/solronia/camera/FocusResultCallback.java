/*
 * Turns each Camera2 preview result into the Camera1-style events the modules expect.
 * onCaptureCompleted feeds onResult. onResult reports autofocus only when its state changes and
 * keeps exposure readings on the Camera2Proxy. Listener calls are posted to the manager's main
 * handler, so they run on that thread. reset clears the remembered autofocus state, so the next
 * result is reported again.
 */
package com.solronia.camera;

import android.hardware.Camera;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;

/**
 * Reads every preview result: autofocus state changes go to notifyCallbacks, ISO, exposure time
 * and AE state are kept on the proxy (and posted to frameListener), the colour transform is
 * sampled for the saturation setting, and faces are posted to the face listener.
 */
final class FocusResultCallback extends PreviewResultCallback {
    final Camera2Proxy camera;
    /**
     * -1 lies outside the reported AF states, so after a reset the first non-null state always
     * counts as a change.
     */
    private int lastAfState = -1;

    FocusResultCallback(Camera2Proxy camera) {
        this.camera = camera;
    }

    @Override
    final void reset() {
        lastAfState = -1;
    }

    @Override
    public final void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
        onResult(result);
    }

    final void onResult(CaptureResult result) {
        Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
        // Frames that repeat the last state never notify again; afState is unboxed for the
        // comparison with the int field.
        if (afState != null && afState != lastAfState) {
            lastAfState = afState;
            camera.notifyCallbacks(afState);
        }
        Integer iso = result.get(CaptureResult.SENSOR_SENSITIVITY);
        if (iso != null) camera.iso = iso;
        Long exposureTime = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
        if (exposureTime != null) camera.exposureTime = exposureTime;
        Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
        if (aeState != null) {
            camera.aeState = aeState;
            // sensitivityMode also takes the AE state, so frameListener receives that state as its
            // mode.
            camera.sensitivityMode = aeState;
        }
        final OrientationCallback frameListener = camera.frameListener;
        // A positive exposure time guards the division below. The values are copied into finals,
        // so the posted lambda reports this frame's numbers.
        if (frameListener != null && camera.exposureTime > 0) {
            final int isoValue = camera.iso;
            // Converts nanoseconds to a shutter rate: 10,000,000 ns (1/100 s) gives 100.
            final float shutterRate = 1000000000.0f / camera.exposureTime;
            final int mode = camera.sensitivityMode;
            camera.manager.mainHandler.post(() -> frameListener.onExposure(isoValue, shutterRate, mode));
        }
        // The colour transform and gains of the auto white balance are sampled until delayCount
        // reaches 2; then the preview is reissued with the saturation matrix built from them.
        if (camera.delayCount > 2) {
            // Only results with a transform lower delayCount, because a null transform
            // short-circuits the decrement. Starting from 4, the second such frame brings it to 2
            // and calls startSmoothZoom. After that the block no longer runs.
            camera.manager.colorTransform = result.get(CaptureResult.COLOR_CORRECTION_TRANSFORM);
            camera.manager.whiteBalanceGains = result.get(CaptureResult.COLOR_CORRECTION_GAINS);
            if (camera.manager.colorTransform != null && --camera.delayCount == 2) {
                camera.startSmoothZoom();
            }
        }
        final FaceListener faceListener = camera.faceDetectionListener;
        Face[] faces = result.get(CaptureResult.STATISTICS_FACES);
        // Faces are reported only while detection is on and a listener is set; an empty array is
        // still posted.
        if (camera.faceDetectionEnabled && faceListener != null && faces != null) {
            final Camera.Face[] found = new Camera.Face[faces.length];
            for (int i = 0; i < faces.length; i++) {
                found[i] = new Camera.Face();
                // Bounds are converted by the parameters' toCameraRect, so listeners see Camera1
                // rectangles whichever API produced them.
                found[i].rect = camera.manager.parameters.toCameraRect(faces[i].getBounds());
                found[i].score = faces[i].getScore();
                found[i].id = faces[i].getId();
            }
            camera.manager.mainHandler.post(() -> faceListener.onFacesDetected(found));
        }
    }
}
