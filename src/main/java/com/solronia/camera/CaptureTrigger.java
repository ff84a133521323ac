/*
 * Resumes a capture held back for steadiness. onSteady clears the waiting state and starts the
 * capture only when the module is not paused and its cameraState is 0.
 */
package com.solronia.camera;

/**
 * Steady shot: with pref_camera_stable_key on, a shutter press waits (state 5) until the
 * activity's motion test reports the device steady, then the capture starts.
 */
final class CaptureTrigger {
    final PhotoModule module;
    boolean steady;
    /** 5 while a capture waits for steadiness, 0 otherwise. */
    int state;

    CaptureTrigger(final PhotoModule module) {
        this.module = module;
    }

    final void onSteady() {
        state = 0;
        if (!module.isPaused && module.cameraState == 0) {
            module.startCapture();
        }
    }
}
