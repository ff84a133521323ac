/*
 * Binds a PhotoModule and the full flag so restoreSettings can run later, with the flag passed
 * through unchanged.
 */
package com.solronia.camera;

/**
 * The restore dialog's confirm button: resets all settings or the current camera's.
 */
final class RestoreSettingsRunnable implements Runnable {
    final PhotoModule module;
    final boolean full;

    RestoreSettingsRunnable(final PhotoModule module, final boolean full) {
        this.module = module;
        this.full = full;
    }

    @Override
    public final void run() {
        this.module.restoreSettings(this.full);
    }
}
