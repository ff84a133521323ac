package com.solronia.camera;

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
			this.owner.module.progressBar.setVisibility(0);
		} else {
			// 8 is View.GONE, so the hidden bar frees its layout space.
			this.owner.module.progressBar.setVisibility(8);
		}
	}
}
