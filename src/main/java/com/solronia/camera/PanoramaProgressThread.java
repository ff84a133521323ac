package com.solronia.camera;

/**
 * Polls mosaic progress about every 50 ms until progressRunning is false, updating the dialog on
 * the UI thread.
 */
final class PanoramaProgressThread extends Thread {
    final PanoramaModule controller;
    PanoramaProgressThread(PanoramaModule version) {
        super();
        controller = version;
    }

    @Override
    public final void run() {
        while (controller.progressRunning) {
            ProcessQueue queue = controller.panorama;
            boolean flag = controller.cancelStitch;
            int progress = queue.mosaic.reportProgress(true, flag);
            try {
                synchronized (controller.progressLock) {
                    // A timed wait on progressLock lets a notify wake the loop early.
                    controller.progressLock.wait(50L);
                }
            } catch (InterruptedException interruptedexception) {
                throw new RuntimeException("Panorama reportProgress failed", interruptedexception);
            }
            controller.activity.runOnUiThread(new ProgressUpdateTask(this, progress));
        }
    }
}
