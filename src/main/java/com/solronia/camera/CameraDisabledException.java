/*
 * Checked exception with no message or cause.
 */
package com.solronia.camera;

/**
 * The device policy disables the camera.
 */
public class CameraDisabledException extends Exception {
    public CameraDisabledException() {
        super();
    }
}
