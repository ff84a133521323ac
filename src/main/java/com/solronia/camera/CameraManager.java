package com.solronia.camera;

public interface CameraManager {
    /**
     * Returns the proxy that drives the camera with this id.
     */
    CameraManager$CameraProxy openCamera(int cameraId);
}
