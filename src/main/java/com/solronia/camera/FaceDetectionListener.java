/*
 * Passes each batch of faces reported by the camera straight to the module's face view.
 */
package com.solronia.camera;

import android.hardware.Camera;

final class FaceDetectionListener implements FaceListener {
    final PhotoModule module;

    FaceDetectionListener(final PhotoModule module) {
        this.module = module;
    }

    @Override
    public final void onFacesDetected(final Camera.Face[] faces) {
        this.module.faceView.setFaces(faces);
    }
}
