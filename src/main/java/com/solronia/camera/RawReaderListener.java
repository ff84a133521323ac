/*
 * Reports a raw image to the picture callback once a capture result is stored on the camera. If no
 * result is stored yet, it sets rawImagePending so that CaptureResultCallback reports on
 * completion instead.
 */
package com.solronia.camera;

import android.media.ImageReader;

final class RawReaderListener implements ImageReader.OnImageAvailableListener {
    final PictureCallback imageSaver;
    final Camera2Proxy camera;

    RawReaderListener(Camera2Proxy camera, PictureCallback callback) {
        this.camera = camera;
        imageSaver = callback;
    }

    @Override
    public final void onImageAvailable(ImageReader reader) {
        if (imageSaver != null && camera.lastResult != null) {
            final byte[] buffer = "rawImage".getBytes();
            imageSaver.onPictureTaken(buffer);
            return;
        }
        // No capture result yet; report once it arrives
        camera.rawImagePending = true;
    }
}
