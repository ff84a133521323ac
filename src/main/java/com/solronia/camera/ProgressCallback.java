/*
 * Callback contract for progress reports, one integer per call.
 */
package com.solronia.camera;

/**
 * Receives the progress of a long capture or save.
 */
public interface ProgressCallback {
    void onProgress(int progress);
}
