/*
 * Copies a platform Camera.Size into a CameraSize and records which CameraContext produced it;
 * equality still compares only width and height.
 */
package com.solronia.camera;

import android.hardware.Camera;

/**
 * A platform Camera.Size copied into a CameraSize; the owner is kept only.
 */
final class CameraSizeWrapper extends CameraSize {
    final CameraContext owner;

    CameraSizeWrapper(CameraContext owner, Camera.Size size) {
        super(size.width, size.height);
        this.owner = owner;
    }
}
