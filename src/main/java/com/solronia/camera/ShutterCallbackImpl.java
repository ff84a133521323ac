package com.solronia.camera;

import android.util.Log;

final class ShutterCallbackImpl implements ShutterListener {
	final PhotoModule module;

	private ShutterCallbackImpl(final PhotoModule module) {
		this.module = module;
	}

	ShutterCallbackImpl(final PhotoModule module, final byte unused) {
		this(module);
	}

	@Override
	public final void onShutter() {
		// No sound for captureIndex 1 or 2, while paused or with the silent shutter; otherwise it
		// plays when the lgcam preference is "1", sounds are loaded or DNG is on.
		if (module.captureIndex != 1 && module.captureIndex != 2) {
			if (!module.activity.paused && !module.activity.isSilent
					&& ("1".equals(module.preferences.getString(
							"pref_camera_lgcam_key", null)) || module.isSoundLoaded || CameraHolder.isDngEnabled())
					&& module.soundPlayer != null) {
				module.soundPlayer.play(3);
			}
		}		
		
		this.module.shutterCallbackTime = System.currentTimeMillis();
		// Shutter lag, for example: captureTimeMillis 1000 and a shutter at 1180 give 180 ms.
		this.module.shutterLag = this.module.shutterCallbackTime
				- this.module.captureTimeMillis;
		Log.v("CAM_PhotoModule",
				"mShutterLag = " + this.module.shutterLag + "ms");
	}
}
