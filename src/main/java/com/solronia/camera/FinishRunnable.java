/*
 * Finishes the activity that owns the module when run.
 */
package com.solronia.camera;

final class FinishRunnable implements Runnable {
    final PhotoModule module;

    FinishRunnable(final PhotoModule module) {
        this.module = module;
    }

    @Override
    public final void run() {
        this.module.activity.finish();
    }
}
