/*
 * Callback contract for preview buffers, one array per call.
 */
package com.solronia.camera;

/**
 * Receives preview frames in the preview format.
 */
public interface PreviewFrameListener {
    void onPreviewFrame(byte[] data);
}
