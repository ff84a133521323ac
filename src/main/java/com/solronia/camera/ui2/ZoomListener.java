package com.solronia.camera.ui2;

/**
 * The zoom ring's listener; the same three methods as ShutterListener, which ZoomRingView holds.
 */
public interface ZoomListener extends ShutterListener {
}
