/*
 * Handles the device lifecycle callbacks for Camera2Proxy: it stores the opened device and its
 * sensor data, records errors, and drops the device on disconnect. Each of the three callbacks
 * ends by opening openLock, so code waiting on the open attempt resumes on success, error or
 * disconnect alike.
 */
package com.solronia.camera;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.util.Log;

final class DeviceStateCallback extends CameraDevice.StateCallback {
    final Camera2Proxy camera;

    DeviceStateCallback(Camera2Proxy camera) {
        this.camera = camera;
    }

    @Override
    public final void onOpened(CameraDevice device) {
        camera.cameraDevice = device;
        try {
            camera.manager.cameraCharacteristics = camera.manager.cameraManager.getCameraCharacteristics(camera.manager.cameraId);
            camera.cropRegion = camera.manager.cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            // busy is true only when the reported hardware level equals 2, the platform's LEGACY
            // level.
            camera.busy = camera.manager.cameraCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL) == 2;
        } catch (CameraAccessException ignored) {
        }
        // Opened even when reading the characteristics failed; in that case cropRegion and busy
        // keep their earlier values.
        camera.openLock.open();
    }

    @Override
    public final void onError(CameraDevice device, int code) {
        Log.e("Camera2impl", "Camera device '" + device + "' encountered error code '" + code + "'");
        // The error code is kept in state for whoever wakes on openLock to check.
        camera.state = code;
        camera.openLock.open();
    }

    @Override
    public final void onDisconnected(CameraDevice device) {
        Log.w("Camera2impl", "Camera device '" + device + "' was disconnected");
        // Closed so the camera is free for others, and cleared before waking waiters, so they see
        // that no device is available.
        device.close();
        camera.cameraDevice = null;
        camera.openLock.open();
    }
}
