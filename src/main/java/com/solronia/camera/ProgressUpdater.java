package com.solronia.camera;

import android.view.View;

/**
 * Zero counts as progress and shows the bar.
 */
final class ProgressUpdater implements Runnable {
	final ProgressListenerImpl owner;
	final int progress;

	ProgressUpdater(final ProgressListenerImpl owner, final int progress) {
		this.owner = owner;
		this.progress = progress;
	}

	@Override
	public final void run() {
		// A negative progress hides the bar
		if (this.progress >= 0) {
			this.owner.module.progressBar.setProgress(this.progress);
			this.owner.module.progressBar.setVisibility(View.VISIBLE);
		} else {
			// GONE, so the hidden bar frees its layout space.
			this.owner.module.progressBar.setVisibility(View.GONE);
		}
	}
}
