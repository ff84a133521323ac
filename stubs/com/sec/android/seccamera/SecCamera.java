// Stand-in for the Samsung camera SDK class com.sec.android.seccamera.SecCamera, which is only on
// Samsung devices. It holds only the members the app calls and hands each on to
// android.hardware.Camera. Autofocus results are ints: 1 focused, 0 not focused, and through
// setAutoFocusCb 2 while continuous focus moves, 3 when it stops.
package com.sec.android.seccamera;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;

public class SecCamera {
    public interface AutoFocusCallback {
        void onAutoFocus(int result, SecCamera camera);
    }

    public interface AutoFocusMoveCallback {
        void onAutoFocusMoving(boolean start, SecCamera camera);
    }

    public interface PreviewCallback {
        void onPreviewFrame(byte[] data, SecCamera camera);
    }

    public interface FaceDetectionListener {
        void onFaceDetection(Face[] faces, SecCamera camera);
    }

    public interface ErrorCallback {
        void onError(int error, SecCamera camera);
    }

    public interface OnZoomChangeListener {
        void onZoomChange(int zoomValue, boolean stopped, SecCamera camera);
    }

    public interface ShutterCallback {
        void onShutter();
    }

    public interface PictureCallback {
        void onPictureTaken(byte[] data, SecCamera camera);
    }

    public static class Face {
        public int id;
        public int score;
        public Point leftEye;
        public Point rightEye;
        public Point mouth;
        public Rect rect;
    }

    private final Camera camera;
    private AutoFocusMoveCallback moveCallback;
    private AutoFocusCallback focusCb;

    private SecCamera(Camera camera) {
        this.camera = camera;
    }

    /**
     * Null when the camera does not open.
     */
    public static SecCamera open(int cameraId) {
        try {
            Camera camera = Camera.open(cameraId);
            return camera == null ? null : new SecCamera(camera);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public final void autoFocus(final AutoFocusCallback cb) {
        camera.autoFocus(cb == null ? null : new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera c) {
                cb.onAutoFocus(success ? 1 : 0, SecCamera.this);
            }
        });
    }

    public final void cancelAutoFocus() {
        camera.cancelAutoFocus();
    }

    public final void release() {
        camera.release();
    }

    public final void reconnect() throws IOException {
        camera.reconnect();
    }

    public final void lock() {
        camera.lock();
    }

    public final void unlock() {
        camera.unlock();
    }

    public final void setPreviewTexture(SurfaceTexture texture) throws IOException {
        camera.setPreviewTexture(texture);
    }

    public final void setPreviewDisplay(SurfaceHolder holder) throws IOException {
        camera.setPreviewDisplay(holder);
    }

    public final void startPreview() {
        camera.startPreview();
    }

    public final void stopPreview() {
        camera.stopPreview();
    }

    public final void setDisplayOrientation(int degrees) {
        camera.setDisplayOrientation(degrees);
    }

    public final void addCallbackBuffer(byte[] buffer) {
        camera.addCallbackBuffer(buffer);
    }

    public final boolean enableShutterSound(boolean enabled) {
        return camera.enableShutterSound(enabled);
    }

    public final Camera.Parameters getParameters() {
        return camera.getParameters();
    }

    public final void setParameters(Camera.Parameters params) {
        camera.setParameters(params);
    }

    private Camera.PreviewCallback preview(final PreviewCallback cb) {
        return cb == null ? null : new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera c) {
                cb.onPreviewFrame(data, SecCamera.this);
            }
        };
    }

    public final void setPreviewCallback(PreviewCallback cb) {
        camera.setPreviewCallback(preview(cb));
    }

    public final void setPreviewCallbackWithBuffer(PreviewCallback cb) {
        camera.setPreviewCallbackWithBuffer(preview(cb));
    }

    public final void setOneShotPreviewCallback(PreviewCallback cb) {
        camera.setOneShotPreviewCallback(preview(cb));
    }

    public final void setAutoFocusMoveCallback(AutoFocusMoveCallback cb) {
        moveCallback = cb;
        updateMoveCallback();
    }

    /**
     * Continuous focus moves as int results; used when no boolean move callback is set.
     */
    public final void setAutoFocusCb(AutoFocusCallback cb) {
        focusCb = cb;
        updateMoveCallback();
    }

    private void updateMoveCallback() {
        if (moveCallback == null && focusCb == null) {
            camera.setAutoFocusMoveCallback(null);
            return;
        }
        camera.setAutoFocusMoveCallback(new Camera.AutoFocusMoveCallback() {
            @Override
            public void onAutoFocusMoving(boolean start, Camera c) {
                if (moveCallback != null) {
                    moveCallback.onAutoFocusMoving(start, SecCamera.this);
                } else if (focusCb != null) {
                    focusCb.onAutoFocus(start ? 2 : 3, SecCamera.this);
                }
            }
        });
    }

    public final void setZoomChangeListener(final OnZoomChangeListener listener) {
        camera.setZoomChangeListener(listener == null ? null : new Camera.OnZoomChangeListener() {
            @Override
            public void onZoomChange(int zoomValue, boolean stopped, Camera c) {
                listener.onZoomChange(zoomValue, stopped, SecCamera.this);
            }
        });
    }

    public final void setFaceDetectionListener(final FaceDetectionListener listener) {
        camera.setFaceDetectionListener(listener == null ? null : new Camera.FaceDetectionListener() {
            @Override
            public void onFaceDetection(Camera.Face[] faces, Camera c) {
                Face[] out = new Face[faces.length];
                for (int i = 0; i < faces.length; i++) {
                    out[i] = new Face();
                    out[i].id = faces[i].id;
                    out[i].score = faces[i].score;
                    out[i].leftEye = faces[i].leftEye;
                    out[i].rightEye = faces[i].rightEye;
                    out[i].mouth = faces[i].mouth;
                    out[i].rect = faces[i].rect;
                }
                listener.onFaceDetection(out, SecCamera.this);
            }
        });
    }

    public final void startFaceDetection() {
        camera.startFaceDetection();
    }

    public final void stopFaceDetection() {
        camera.stopFaceDetection();
    }

    public final void setErrorCallback(final ErrorCallback cb) {
        camera.setErrorCallback(cb == null ? null : new Camera.ErrorCallback() {
            @Override
            public void onError(int error, Camera c) {
                cb.onError(error, SecCamera.this);
            }
        });
    }

    private Camera.PictureCallback picture(final PictureCallback cb) {
        return cb == null ? null : new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera c) {
                cb.onPictureTaken(data, SecCamera.this);
            }
        };
    }

    private static Camera.ShutterCallback shutter(final ShutterCallback cb) {
        return cb == null ? null : new Camera.ShutterCallback() {
            @Override
            public void onShutter() {
                cb.onShutter();
            }
        };
    }

    public final void takePicture(ShutterCallback shutter, PictureCallback raw, PictureCallback jpeg) {
        camera.takePicture(shutter(shutter), picture(raw), picture(jpeg));
    }

    public final void takePicture(ShutterCallback shutter, PictureCallback raw,
            PictureCallback postview, PictureCallback jpeg) {
        camera.takePicture(shutter(shutter), picture(raw), picture(postview), picture(jpeg));
    }
}
