package com.solronia.camera;

/**
 * Told at the moment the picture is exposed.
 */
public interface ShutterListener {
    void onShutter();
}
