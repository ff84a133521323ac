/*
 * Declares how code opens a camera by id and drives it through a CameraProxy. Parameters are read,
 * changed and applied on the proxy, and the preview goes either to a SurfaceHolder or to a
 * SurfaceTexture. Focus, zoom, face detection, preview frames, errors and capture are reported
 * through listener objects the caller passes in. takePicture takes one shutter listener and three
 * picture callbacks. Some methods carry TargetApi 11, 14 or 16, marking them as relying on those
 * API levels.
 */
package com.solronia.camera;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
import android.view.SurfaceHolder;

import java.io.IOException;

public interface CameraManager {
    CameraProxy openCamera(int cameraId);

    interface CameraProxy {
        void applyParameters(CameraParameters params);

        void cancelAutoFocus();

        void cancelSmoothZoom();

        boolean enableShutterSound(boolean enable);

        CameraParameters getParameters();

        Object getPreviewData();

        void getSupportedParameters();

        void lock();

        void reconnect() throws IOException;

        void release();

        void setAutoFocusCallback(AutoFocusCallback cb);

        @TargetApi(16)
        void setAutoFocusMoveCallback(AutoFocusMoveCallback cb);

        void setDisplayOrientation(int degrees);

        void setErrorCallback(ErrorListener cb);

        @TargetApi(14)
        void setFaceDetectionListener(FaceListener cb);

        void setParameters(CameraParameters params);

        void setPreviewCallback(PreviewFrameListener cb);

        void setPreviewDisplay(SurfaceHolder sh);

        @TargetApi(11)
        void setPreviewTexture(SurfaceTexture t);

        void startFaceDetection();

        void startPreview();

        void startSmoothZoom();

        void stopFaceDetection();

        void stopPreview();

        void stopSmoothZoom();

        void takePicture(ShutterListener sc, PictureCallback jc, PictureCallback cc, PictureCallback hdrc);

        void unlock();
    }
}
