/*
 * Applies zoom steps from a zoom control to the module's camera parameters and shows focus start
 * and end on the camera controls.
 */
package com.solronia.camera;

import com.solronia.camera.ui2.ZoomListener;

final class ZoomAndFocusListener implements ZoomListener {
	final PhotoModule module;

	private ZoomAndFocusListener(final PhotoModule module) {
		this.module = module;
	}

	ZoomAndFocusListener(final PhotoModule module, final byte unused) {
		this(module);
	}

	@Override
	public final void onZoomChanged(final int index) {
		// Accepts indices 0 to maxZoomIndex inclusive, and nothing while paused.
		if (!this.module.isPaused && index >= 0 && index <= this.module.maxZoomIndex) {
			// The index is stored even when the parameters or proxy are missing or zoom is
			// unsupported; only the camera update and the ratio display are skipped.
			this.module.zoomIndex = index;
			if (this.module.cameraParameters != null
					&& this.module.cameraProxy != null && this.module.cameraParameters.isZoomSupported()) {
				this.module.cameraParameters.setZoom(this.module.zoomIndex);
				this.module.cameraProxy.applyParameters(this.module.cameraParameters);
				if (this.module.zoomControl != null) {
					// zoomRatios is read at the same index, so it needs at least
					// maxZoomIndex + 1 entries.
					this.module.zoomControl
							.setZoomValue((Integer) this.module.zoomRatios
									.get(this.module.zoomIndex));
				}
			}
		}
	}

	@Override
	public final void onFocusStart() {
		// Both focus callbacks do nothing until cameraControls exists.
		if (this.module.cameraControls != null) {
			this.module.cameraControls.setFocusing(true);
		}
	}

	@Override
	public final void onFocusEnd() {
		if (this.module.cameraControls != null) {
			this.module.cameraControls.setFocusing(false);
		}
	}
}
