/*
 * Callback contract with one no-argument method that signals readiness.
 */
package com.solronia.camera;

/**
 * Told when the preview is ready.
 */
public interface ReadyCallback {
    void onReady();
}
