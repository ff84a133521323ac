/*
 * Mutable record of one image to save: pixel data with its format, size and orientation, plus
 * title, location, target Uri and frame index.
 */
package com.solronia.camera;

import android.location.Location;
import android.net.Uri;

final class SaveRequest {
	Location location;
	int frameIndex;
	byte[] data;
	int format;
	int height;
	int orientation;
	String title;
	Uri uri;
	int width;

	private SaveRequest() {
	}

	SaveRequest(final byte unused) {
		this();
	}
}
