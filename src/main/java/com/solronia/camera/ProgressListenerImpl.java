/*
 * Passes progress reports from any thread to the activity's UI thread, wrapping each value in a
 * ProgressUpdater that updates the module's progress bar.
 */
package com.solronia.camera;

final class ProgressListenerImpl implements ProgressCallback {
	final PhotoModule module;

	private ProgressListenerImpl(final PhotoModule module) {
		this.module = module;
	}

	ProgressListenerImpl(final PhotoModule module, final byte unused) {
		this(module);
	}

	@Override
	public final void onProgress(int progress) {
		this.module.activity.runOnUiThread(new ProgressUpdater(this, progress));
	}
}
