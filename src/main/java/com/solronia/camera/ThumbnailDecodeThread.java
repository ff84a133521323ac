/*
 * Background thread that calls getImageData(false) and decodes the bytes into a Bitmap sent as
 * message 1. A null or invalid result sends 3 instead.
 */
package com.solronia.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

final class ThumbnailDecodeThread extends Thread {
    final VideoModule controller;
    ThumbnailDecodeThread(VideoModule module) {
        super();
        controller = module;
    }

    @Override
    public final void run() {
        ImageData imageData = controller.getImageData(false);
        if (imageData != null && imageData.valid) {
            // decodeByteArray returns null for bytes it cannot decode, so message 1 may carry a
            // null bitmap.
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageData.data, 0, imageData.data.length);
            controller.handler.sendMessage(controller.handler.obtainMessage(1, bitmap));
        } else {
            controller.handler.sendMessage(controller.handler.obtainMessage(3));
        }
    }
}
