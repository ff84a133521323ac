/*
 * Raw picture callback that records when the raw data arrived and logs the delay since the
 * shutter. When DNG output is enabled, it starts a background DngSaveTask that writes to a path
 * built from the image insert thread's title.
 */
package com.solronia.camera;

import android.util.Log;

final class RawCallbackImpl implements PictureCallback {
	final PhotoModule module;

	private RawCallbackImpl(final PhotoModule module) {
		this.module = module;
	}

	RawCallbackImpl(final PhotoModule module, final byte unused) {
		this(module);
	}

	@Override
	public final void onPictureTaken(final byte[] data) {
		this.module.rawPictureCallbackTime = System.currentTimeMillis();
		Log.v("CAM_PhotoModule", "mShutterToRawCallbackTime = "
				+ (this.module.rawPictureCallbackTime - this.module.shutterCallbackTime) + "ms:" + data);
		// Only a non-null buffer of exactly 8 bytes leads to a DNG save, and the cast below
		// requires the module's proxy to be a Camera2Proxy.
		if (CameraHolder.isDngEnabled() && data != null && data.length == 8
				&& this.module.imageInsertThread != null) {
			final String path = CameraStorage.getDngPath(this.module.imageInsertThread.getTitle());
			Log.i("CAM_PhotoModule", "Saving RAw as " + path);
			final Camera2Proxy proxy = (Camera2Proxy) this.module.cameraProxy;
			final CameraActivity activity = this.module.activity;
			final String title = this.module.imageInsertThread.getTitle();
			Log.i("Camera2impl", String.valueOf(proxy.cameraDevice) + "," + proxy.lastResult);
			// The save thread starts only when both the device and the last capture result exist,
			// yet "Saved Raw" is logged in every case, before the thread has finished.
			if (proxy.cameraDevice != null && proxy.lastResult != null) {
				new Thread(new DngSaveTask(proxy, path, activity, title)).start();
			}
			Log.i("CAM_PhotoModule", "Saved Raw");
		}
	}
}
