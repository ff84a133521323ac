/*
 * Presses the shutter from code by calling the module's shutter click handler with the capture
 * button as the source.
 */
package com.solronia.camera;

final class ShutterDelayRunnable implements Runnable {
    final PhotoModule module;

    ShutterDelayRunnable(final PhotoModule module) {
        this.module = module;
    }

    @Override
    public final void run() {
        this.module.onShutterButtonClick(this.module.captureButton);
    }
}
