package com.solronia.camera;

/**
 * Type of ActivityBase.cameraController, returned by CameraActivity.getCameraModule.
 */
public interface CameraController {
}
