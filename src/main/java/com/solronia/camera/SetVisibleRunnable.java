/*
 * Applies the visibility fixed at construction to the module's horizon view when run.
 */
package com.solronia.camera;

final class SetVisibleRunnable implements Runnable {
    final PhotoModule module;
    final boolean visible;

    SetVisibleRunnable(final PhotoModule module, final boolean visible) {
        this.module = module;
        this.visible = visible;
    }

    @Override
    public final void run() {
        this.module.horizonView.setVisible(this.visible);
    }
}
