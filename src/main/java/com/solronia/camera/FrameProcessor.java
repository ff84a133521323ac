package com.solronia.camera;

/**
 * Frame processor slot of the Camera2 manager; no member is called.
 */
public interface FrameProcessor {
}
