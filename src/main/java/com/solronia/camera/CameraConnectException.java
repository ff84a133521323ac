/*
 * Checked exception with no message or cause.
 */
package com.solronia.camera;

/**
 * The camera could not be opened.
 */
public class CameraConnectException extends Exception {
    public CameraConnectException() {
        super();
    }
}
