/*
 * Post-view picture callback that only records the time the post-view image arrived and logs its
 * delay after the shutter.
 */
package com.solronia.camera;

import android.util.Log;

final class PostViewCallbackImpl implements PictureCallback {
	final PhotoModule module;

	private PostViewCallbackImpl(final PhotoModule module) {
		this.module = module;
	}

	/**
	 * The byte argument is ignored; it only makes this constructor different from the private one.
	 */
	PostViewCallbackImpl(final PhotoModule module, final byte unused) {
		this(module);
	}

	/**
	 * The logged interval is measured from shutterCallbackTime, which ShutterCallbackImpl sets.
	 */
	@Override
	public final void onPictureTaken(final byte[] data) {
		this.module.postViewCallbackTime = System.currentTimeMillis();
		Log.v("CAM_PhotoModule", "mShutterToPostViewCallbackTime = " + (this.module.postViewCallbackTime - this.module.shutterCallbackTime) + "ms:" + data);
	}
}
