/*
 * Callback contract with one method, called with each stage's byte array.
 */
package com.solronia.camera;

/**
 * Receives the bytes of one picture stage (raw, postview or JPEG).
 */
public interface PictureCallback {
    void onPictureTaken(byte[] data);
}
