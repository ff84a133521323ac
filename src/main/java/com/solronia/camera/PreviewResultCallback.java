/*
 * Camera2 capture callback base; subclasses must supply reset along with any capture-callback
 * overrides they need.
 */
package com.solronia.camera;

import android.hardware.camera2.CameraCaptureSession;

/**
 * Result callback of the repeating preview request. reset() forgets the last autofocus state, so
 * the next one reported after a new AF request reaches the listeners even when it is unchanged.
 */
abstract class PreviewResultCallback extends CameraCaptureSession.CaptureCallback {
    abstract void reset();
}
