package com.solronia.camera;

/**
 * A manager that drives a camera through android.hardware.Camera parameters and owns the
 * ParametersWrapper and sizes it hands out: the Camera1 path (Camera1Proxy) and the Samsung SDK
 * (SecCameraManager).
 */
interface CameraContext extends CameraManager {
}
