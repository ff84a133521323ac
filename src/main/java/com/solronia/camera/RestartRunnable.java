/*
 * Calls setVideoFlash with true only when mode is 1, restores the preview state, re-enables the
 * indicator panel, then recreates the activity.
 */
package com.solronia.camera;

final class RestartRunnable implements Runnable {
    final PhotoModule module;
    final int mode;

    RestartRunnable(final PhotoModule module, final int mode) {
        this.module = module;
        this.mode = mode;
    }

    @Override
    public final void run() {
        PhotoModule.setVideoFlash(this.module, this.mode == 1);
        PhotoModule.restorePreviewState(this.module);
        this.module.indicatorPanel.setEnabled(true);
        this.module.activity.recreate();
    }
}
