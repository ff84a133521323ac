/*
 * Implements CameraManager.CameraProxy by posting numbered messages to the manager's handler.
 * Blocking calls close the manager's idle condition, post, wait until it reopens, and then read
 * results from manager fields such as parameterCache, shutterSoundEnabled and reconnectError. Only
 * applyParameters returns without waiting, and only takePicture calls the SDK camera directly.
 */
package com.solronia.camera;

import android.graphics.SurfaceTexture;
import android.view.SurfaceHolder;

import com.sec.android.seccamera.SecCamera;

import java.io.IOException;

/**
 * The proxy of the Samsung SDK path: each request is a message run by CameraMessageHandler on the
 * manager's thread. The caller waits on the idle condition for requests that open it; the others
 * are followed by message 22, which only opens it.
 */
final class SecCameraProxy implements CameraManager.CameraProxy {
    final SecCameraManager manager;

    private SecCameraProxy(SecCameraManager manager) {
        this.manager = manager;
    }

    /**
     * The byte argument is ignored; it only tells this overload apart from the private
     * constructor.
     */
    SecCameraProxy(SecCameraManager manager, byte unused) {
        this(manager);
    }

    private void send(int what, int arg1, Object obj) {
        // arg2 is always 0; sendToTarget queues the message and returns at once.
        manager.messageHandler.obtainMessage(what, arg1, 0, obj).sendToTarget();
    }

    private void request(int what, int arg1, Object obj) {
        // Closing before sending matters: if the condition were closed afterwards, the handler
        // could open it first and block would then wait forever.
        manager.idleCondition.close();
        send(what, arg1, obj);
        manager.idleCondition.block();
    }

    private void request(int what, Object obj) {
        request(what, 0, obj);
    }

    /**
     * Waits until every request sent so far has run.
     */
    private void waitDone() {
        // The handler runs messages in posting order, so when 22 opens the condition every earlier
        // message has run.
        request(22, null);
    }

    @Override
    public void applyParameters(CameraParameters params) {
        // The caller may return before the parameters are applied; any later blocking request runs
        // after this one.
        send(21, 0, params);
    }

    @Override
    public void cancelAutoFocus() {
        request(11, null);
    }

    /**
     * This path has no smooth-zoom request.
     */
    @Override
    public void cancelSmoothZoom() {
    }

    @Override
    public boolean enableShutterSound(boolean enable) {
        // The return value is the manager's field as read after the wait, not the argument echoed
        // back.
        request(25, enable ? 1 : 0, null);
        return manager.shutterSoundEnabled;
    }

    @Override
    public CameraParameters getParameters() {
        request(20, null);
        return manager.parameterCache;
    }

    @Override
    public Object getPreviewData() {
        // No request is sent; the manager's SDK camera object is handed back as is.
        return manager.camera;
    }

    /**
     * Puts back the parameters the camera had when it was opened.
     */
    @Override
    public void getSupportedParameters() {
        // Order matters: message 20 refreshes the cache first, its contents are then replaced from
        // the flattened string, and the result is sent back with 19.
        request(20, null);
        manager.parameterCache.mParameters.unflatten(manager.flattenedParameters);
        request(19, manager.parameterCache);
    }

    @Override
    public void lock() {
        request(4, null);
    }

    @Override
    public void reconnect() throws IOException {
        request(2, null);
        // The IOException recorded on the manager is rethrown here, on the caller's thread.
        if (manager.reconnectError != null) {
            throw manager.reconnectError;
        }
    }

    @Override
    public void release() {
        request(1, null);
    }

    /**
     * Starts an autofocus run whose result goes to cb.
     */
    @Override
    public void setAutoFocusCallback(AutoFocusCallback cb) {
        request(10, cb);
    }

    @Override
    public void setAutoFocusMoveCallback(AutoFocusMoveCallback cb) {
        request(12, cb);
    }

    @Override
    public void setDisplayOrientation(int degrees) {
        request(13, degrees, null);
    }

    @Override
    public void setErrorCallback(ErrorListener cb) {
        request(18, cb);
    }

    @Override
    public void setFaceDetectionListener(FaceListener cb) {
        request(15, cb);
    }

    @Override
    public void setParameters(CameraParameters params) {
        request(19, params);
    }

    @Override
    public void setPreviewCallback(PreviewFrameListener cb) {
        request(24, cb);
    }

    @Override
    public void setPreviewDisplay(SurfaceHolder sh) {
        // A send followed by waitDone blocks just like request, with message 22 reopening the
        // condition.
        send(23, 0, sh);
        waitDone();
    }

    @Override
    public void setPreviewTexture(SurfaceTexture t) {
        send(5, 0, t);
        waitDone();
    }

    @Override
    public void startFaceDetection() {
        request(16, null);
    }

    @Override
    public void startPreview() {
        request(28, null);
    }

    @Override
    public void startSmoothZoom() {
    }

    @Override
    public void stopFaceDetection() {
        request(17, null);
    }

    @Override
    public void stopPreview() {
        request(7, null);
    }

    @Override
    public void stopSmoothZoom() {
    }

    /**
     * Runs on the caller's thread once the queued requests are done. jc gets the raw bytes, cc
     * the postview and hdrc the JPEG; without a postview callback the three-argument form is used.
     */
    @Override
    public void takePicture(final ShutterListener sc, PictureCallback jc, PictureCallback cc,
            PictureCallback hdrc) {
        // Drains the queue so earlier parameter and preview messages have run before the SDK is
        // called on this thread.
        waitDone();
        SecCamera.ShutterCallback shutter = sc == null ? null : new SecCamera.ShutterCallback() {
            @Override
            public void onShutter() {
                sc.onShutter();
            }
        };
        // Example: jc null, cc null and hdrc h give takePicture(shutter, null, wrap(h)), so h
        // lands in the JPEG slot.
        if (cc == null) {
            manager.camera.takePicture(shutter, wrap(jc), wrap(hdrc));
        } else {
            manager.camera.takePicture(shutter, wrap(jc), wrap(cc), wrap(hdrc));
        }
    }

    /**
     * Null stays null; the SecCamera argument is dropped and only the bytes are forwarded.
     */
    private static SecCamera.PictureCallback wrap(final PictureCallback cb) {
        return cb == null ? null : new SecCamera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, SecCamera camera) {
                cb.onPictureTaken(data);
            }
        };
    }

    @Override
    public void unlock() {
        request(3, null);
    }
}
