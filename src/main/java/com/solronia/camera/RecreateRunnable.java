/*
 * Calls recreate on the module's activity when run.
 */
package com.solronia.camera;

final class RecreateRunnable implements Runnable {
    final PhotoModule module;

    RecreateRunnable(final PhotoModule module) {
        this.module = module;
    }

    @Override
    public final void run() {
        this.module.activity.recreate();
    }
}
