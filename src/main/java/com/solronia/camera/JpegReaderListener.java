/*
 * Receives each new image from the JPEG reader and passes the reader to a JpegImageTask, which
 * does the read, conversion, release and hand-off.
 */
package com.solronia.camera;

import android.media.ImageReader;

final class JpegReaderListener implements ImageReader.OnImageAvailableListener {
    final PictureCallback imageSaver;
    final Camera2Proxy camera;

    JpegReaderListener(Camera2Proxy camera, PictureCallback callback) {
        this.camera = camera;
        imageSaver = callback;
    }

    @Override
    public final void onImageAvailable(ImageReader reader) {
        new Thread(new JpegImageTask(this, reader)).run();
    }
}
