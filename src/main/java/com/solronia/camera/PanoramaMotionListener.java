/*
 * Scales normalized motion by scaleX and scaleY. Capture stops when flagged or when either last
 * offset reaches 160 in magnitude; otherwise the scaled values go to updateProgress.
 */
package com.solronia.camera;

final class PanoramaMotionListener implements MotionCallback {
    final VideoModule controller;
    PanoramaMotionListener(VideoModule module) {
        super();
        controller = module;
    }

    @Override
    public final void onMotion(boolean tooFast, float sumX, float sumY, float lastX, float lastY) {
        float lastXPixels = controller.scaleX * lastX;
        float lastYPixels = controller.scaleY * lastY;
        // For example, lastX 0.5 with scaleX 400 gives 200 and stops capture.
        if (tooFast || Math.abs(lastXPixels) >= 160F || Math.abs(lastYPixels) >= 160F) {
            controller.stopCapture();
        } else {
            controller.updateProgress(controller.scaleX * sumX, controller.scaleY * sumY, lastXPixels, lastYPixels);
        }
    }
}
