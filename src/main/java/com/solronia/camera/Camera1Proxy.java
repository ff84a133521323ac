/*
 * Acts as both the factory and the handle. openCamera stores the opened android.hardware.Camera in
 * this object and returns this, so one instance drives one camera until release. Every call
 * forwards to that camera, wraps the app's callback interfaces in platform callbacks, and converts
 * failures as each method shows. Parameters travel in one ParametersWrapper that getParameters
 * refreshes, and a snapshot taken at open lets getSupportedParameters roll back. Every call other
 * than openCamera and release needs an open camera.
 */
package com.solronia.camera;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * The android.hardware.Camera path: the manager that opens one camera and the proxy that drives
 * it. Callbacks arrive on the looper of the thread that opened the camera (the main looper when
 * that thread has none).
 */
final class Camera1Proxy implements CameraContext, CameraManager.CameraProxy {
    /**
     * Null before openCamera and after release; release is the only method that checks it.
     */
    Camera camera;
    /**
     * Created once and reused; getParameters refreshes its parameters from the camera.
     */
    private ParametersWrapper parameters;
    /**
     * The parameters as they were at open time, restored by getSupportedParameters.
     */
    private String openParameters;

    @Override
    public CameraManager.CameraProxy openCamera(int cameraId) {
        camera = Camera.open(cameraId);
        if (camera == null) {
            return null;
        }
        // The snapshot is taken right after open, before this proxy makes any change.
        openParameters = camera.getParameters().flatten();
        return this;
    }

    @Override
    public void applyParameters(CameraParameters params) {
        setParameters(params);
    }

    @Override
    public void cancelAutoFocus() {
        camera.cancelAutoFocus();
    }

    @Override
    public void cancelSmoothZoom() {
        camera.stopSmoothZoom();
    }

    @Override
    public boolean enableShutterSound(boolean enable) {
        return camera.enableShutterSound(enable);
    }

    @Override
    public CameraParameters getParameters() {
        if (parameters == null) {
            // The wrapper is made once and each call replaces its mParameters, so a wrapper handed
            // out earlier also sees the new values.
            parameters = new ParametersWrapper(this, (byte) 0);
        }
        parameters.mParameters = camera.getParameters();
        return parameters;
    }

    @Override
    public Object getPreviewData() {
        return camera;
    }

    /**
     * Puts back the parameters the camera had when it was opened.
     */
    @Override
    public void getSupportedParameters() {
        Camera.Parameters p = camera.getParameters();
        // The snapshot is unflattened onto the current parameters and applied; getParameters then
        // makes the wrapper match the camera again.
        p.unflatten(openParameters);
        camera.setParameters(p);
        getParameters();
    }

    @Override
    public void lock() {
        camera.lock();
    }

    @Override
    public void reconnect() throws IOException {
        camera.reconnect();
    }

    @Override
    public void release() {
        if (camera != null) {
            // A second call finds camera null and does nothing.
            camera.release();
            camera = null;
        }
    }

    /**
     * Starts an autofocus run whose result goes to cb.
     */
    @Override
    public void setAutoFocusCallback(final AutoFocusCallback cb) {
        camera.autoFocus(cb == null ? null : new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera c) {
                cb.onAutoFocus(success);
            }
        });
    }

    /**
     * Each setter wraps the app's callback in its platform counterpart. A null callback is passed
     * on as null, which clears the platform one.
     */
    @Override
    public void setAutoFocusMoveCallback(final AutoFocusMoveCallback cb) {
        camera.setAutoFocusMoveCallback(cb == null ? null : new Camera.AutoFocusMoveCallback() {
            @Override
            public void onAutoFocusMoving(boolean start, Camera c) {
                cb.onAutoFocusMoving(start);
            }
        });
    }

    @Override
    public void setDisplayOrientation(int degrees) {
        camera.setDisplayOrientation(degrees);
    }

    @Override
    public void setErrorCallback(final ErrorListener cb) {
        camera.setErrorCallback(cb == null ? null : new Camera.ErrorCallback() {
            @Override
            public void onError(int error, Camera c) {
                cb.onError(error);
            }
        });
    }

    @Override
    public void setFaceDetectionListener(final FaceListener cb) {
        camera.setFaceDetectionListener(cb == null ? null : new Camera.FaceDetectionListener() {
            @Override
            public void onFaceDetection(Camera.Face[] faces, Camera c) {
                cb.onFacesDetected(faces);
            }
        });
    }

    @Override
    public void setParameters(CameraParameters params) {
        try {
            // Rejected parameters, or a CameraParameters that is not a ParametersWrapper, raise a
            // RuntimeException that is caught here, so nothing is thrown to the caller.
            camera.setParameters(((ParametersWrapper) params).mParameters);
        } catch (RuntimeException e) {
            // As on the Samsung path: reported with code 2, the camera keeps its parameters.
            ErrorReporter.reportError(2);
        }
    }

    @Override
    public void setPreviewCallback(final PreviewFrameListener cb) {
        camera.setPreviewCallback(cb == null ? null : new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera c) {
                cb.onPreviewFrame(data);
            }
        });
    }

    @Override
    public void setPreviewDisplay(SurfaceHolder sh) {
        try {
            camera.setPreviewDisplay(sh);
        } catch (IOException e) {
            // The checked IOException is rethrown unchecked, so callers see a RuntimeException.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setPreviewTexture(SurfaceTexture t) {
        try {
            camera.setPreviewTexture(t);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void startFaceDetection() {
        camera.startFaceDetection();
    }

    @Override
    public void startPreview() {
        camera.startPreview();
    }

    /**
     * Zooms smoothly to the zoom set in the parameters last handed out.
     */
    @Override
    public void startSmoothZoom() {
        // Nothing happens before the first getParameters call. The zoom comes from the wrapper,
        // which may hold a value that setParameters has not yet applied.
        if (parameters != null) {
            camera.startSmoothZoom(parameters.mParameters.getZoom());
        }
    }

    @Override
    public void stopFaceDetection() {
        camera.stopFaceDetection();
    }

    @Override
    public void stopPreview() {
        camera.stopPreview();
    }

    @Override
    public void stopSmoothZoom() {
        camera.stopSmoothZoom();
    }

    /**
     * jc gets the raw bytes, cc the postview and hdrc the JPEG. Without a postview callback the
     * three-argument form is used.
     */
    @Override
    public void takePicture(final ShutterListener sc, PictureCallback jc, PictureCallback cc,
            PictureCallback hdrc) {
        Camera.ShutterCallback shutter = sc == null ? null : new Camera.ShutterCallback() {
            @Override
            public void onShutter() {
                sc.onShutter();
            }
        };
        // With cc null, the three-argument platform call takes (shutter, raw, jpeg), so hdrc
        // receives the JPEG in both branches.
        if (cc == null) {
            camera.takePicture(shutter, wrap(jc), wrap(hdrc));
        } else {
            camera.takePicture(shutter, wrap(jc), wrap(cc), wrap(hdrc));
        }
    }

    private static Camera.PictureCallback wrap(final PictureCallback cb) {
        // A null callback stays null so the platform skips that picture stage.
        return cb == null ? null : new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera c) {
                cb.onPictureTaken(data);
            }
        };
    }

    @Override
    public void unlock() {
        camera.unlock();
    }
}
