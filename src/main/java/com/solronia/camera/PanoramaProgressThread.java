/*
 * Polls stitching progress about every 50 ms while progressRunning is true, passing cancelStitch
 * each time. Each value goes to the UI thread through ProgressUpdateTask.
 */
package com.solronia.camera;

final class PanoramaProgressThread extends Thread {
    final VideoModule controller;
    PanoramaProgressThread(VideoModule module) {
        super();
        controller = module;
    }

    @Override
    public final void run() {
        while (controller.progressRunning) {
            int progress = controller.panorama.mosaic.reportProgress(true, controller.cancelStitch);
            try {
                synchronized (controller.progressLock) {
                    // A notify on progressLock ends the wait early. An interrupt becomes a
                    // RuntimeException that ends the thread.
                    controller.progressLock.wait(50L);
                }
            } catch (InterruptedException e) {
                throw new RuntimeException("Panorama reportProgress failed", e);
            }
            controller.activity.runOnUiThread(new ProgressUpdateTask(this, progress));
        }
    }
}
