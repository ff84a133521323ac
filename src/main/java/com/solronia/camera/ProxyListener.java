package com.solronia.camera;

/**
 * Listener slot of the Camera2 proxy; no member is called.
 */
public interface ProxyListener {
}
