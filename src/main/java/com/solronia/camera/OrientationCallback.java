/*
 * Callback type for the camera's exposure readout.
 */
package com.solronia.camera;

/**
 * Receives the exposure the camera reports: ISO, shutter rate (1/s) and the AE state.
 */
public interface OrientationCallback {
    void onExposure(int iso, float shutterRate, int aeState);
}
