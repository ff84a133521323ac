/*
 * Restores the preview state and re-enables the indicator panel, without recreating the activity.
 */
package com.solronia.camera;

final class ResumeEnableRunnable implements Runnable {
    final PhotoModule module;

    ResumeEnableRunnable(final PhotoModule module) {
        this.module = module;
    }

    @Override
    public final void run() {
        PhotoModule.restorePreviewState(this.module);
        this.module.indicatorPanel.setEnabled(true);
    }
}
