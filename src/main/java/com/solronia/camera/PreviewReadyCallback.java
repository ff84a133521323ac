/*
 * Signals preview readiness by sending empty message 14 to the module's handler.
 */
package com.solronia.camera;

final class PreviewReadyCallback implements ReadyCallback {
    final PhotoModule module;

    PreviewReadyCallback(final PhotoModule module) {
        this.module = module;
    }

    @Override
    public final void onReady() {
        this.module.mHandler.sendEmptyMessage(14);
    }
}
