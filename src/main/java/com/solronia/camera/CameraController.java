package com.solronia.camera;

/**
 * Type of ActivityBase.cameraController, returned by CameraActivity.getCameraController.
 */
public interface CameraController {
}
