/*
 * Platform-neutral focus-move callback used by both the Camera1 and SecCamera adapters.
 */
package com.solronia.camera;

/**
 * Told when continuous focus starts and stops moving the lens.
 */
public interface AutoFocusMoveCallback {
    void onAutoFocusMoving(boolean moving);
}
