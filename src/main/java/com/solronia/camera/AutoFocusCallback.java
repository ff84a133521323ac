/*
 * Platform-neutral autofocus result callback; Camera1Proxy adapts the android.hardware.Camera
 * callback onto it.
 */
package com.solronia.camera;

/**
 * Receives the result of one autofocus run.
 */
public interface AutoFocusCallback {
    void onAutoFocus(boolean focused);
}
