/*
 * Holds the preview's live drawing state shared by the module and the renderer: state, animation
 * request, rotation compensation and the capture animation, plus the host to ask for redraws.
 * setCompensation stores the angle under lock. updateCompensation does not touch the angle; it
 * only asks the host for a render.
 */
package com.solronia.camera;

import android.content.Context;

import com.solronia.snap.ui.PreviewView;

/**
 * Live preview state shared between the module and the renderer. Fields are guarded by lock.
 */
final class CameraStateHolder extends PreviewView {
    final Object lock = new Object();
    final CameraHost renderView;
    final Context context;
    final CaptureAnimation captureAnimation = new CaptureAnimation();
    int state;
    int animationRequest;
    int compensation;

    CameraStateHolder(CameraHost host, Context context) {
        this.renderView = host;
        this.context = context;
    }

    /**
     * Rotation (degrees) the preview is drawn with; applied by updateCompensation.
     */
    void setCompensation(int degrees) {
        synchronized (lock) {
            compensation = degrees;
        }
    }

    void updateCompensation() {
        renderView.requestRender();
    }
}
