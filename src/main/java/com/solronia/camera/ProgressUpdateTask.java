/*
 * Carries one progress value read on the polling thread to the UI thread. There it is applied to
 * progressView through the owning thread's controller.
 */
package com.solronia.camera;

final class ProgressUpdateTask implements Runnable {
    final PanoramaProgressThread owner;
    final int progress;
    ProgressUpdateTask(PanoramaProgressThread thread, int progress) {
        super();
        owner = thread;
        this.progress = progress;
    }

    @Override
    public final void run() {
        owner.controller.progressView.setProgress(progress);
    }
}
