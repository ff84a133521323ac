/*
 * Reads one frame from a video given by path or file descriptor and scales it down to a maximum
 * width, returning null when no frame can be read.
 */
package com.solronia.camera;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.io.FileDescriptor;

public final class VideoThumbnails {
	
	static Bitmap createVideoThumbnail(String filePath, FileDescriptor fd, int maxWidth) {
		MediaMetadataRetriever metaDataRetriever = new MediaMetadataRetriever();
		Bitmap bmp = null;
		try {
			// The path takes precedence, and the descriptor is used only when filePath is null.
			if(filePath != null) {
				metaDataRetriever.setDataSource(filePath);
			} 
			else {
				metaDataRetriever.setDataSource(fd);
			}
			// A negative time lets the retriever return whichever frame it treats as
			// representative.
			bmp = metaDataRetriever.getFrameAtTime(-1);
		} 
		catch(IllegalArgumentException e) {
			// no frame could be read; null is returned below
		} 
		catch(RuntimeException e) {
			// no frame could be read; null is returned below
		} 
		finally {
			try {
				metaDataRetriever.release();
			} 
			catch(RuntimeException | java.io.IOException e) {
				// release failures are ignored
			}
		}
		if(bmp == null)
			return null;
		int imgHeight = bmp.getHeight();
		int imgWidth = bmp.getWidth();
		if(imgWidth > maxWidth) {
			// Scaling keeps the aspect ratio: 1920x1080 with maxWidth 480 gives scale 0.25 and
			// 480x270, while frames no wider than maxWidth are returned as they are.
			float scale = maxWidth / (float)imgWidth;
			int w = Math.round(scale * imgWidth);
			int h = Math.round(scale * imgHeight);
			return Bitmap.createScaledBitmap(bmp, w, h, true);
		} else {
			return bmp;
		}
	}
}
