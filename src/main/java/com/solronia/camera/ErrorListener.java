/*
 * Single-method callback that receives the integer error code a camera reports.
 */
package com.solronia.camera;

/**
 * Told when the camera reports an error.
 */
public interface ErrorListener {
    void onError(int error);
}
