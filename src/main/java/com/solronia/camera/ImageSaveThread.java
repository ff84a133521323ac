/*
 * Background thread that fetches the finished image under captureLock and saves it with the
 * current rotation. It announces the new file and reports the outcome to the handler as a message
 * code.
 */
package com.solronia.camera;

import android.net.Uri;

final class ImageSaveThread extends Thread {
    final VideoModule controller;
    ImageSaveThread(VideoModule module) {
        super();
        controller = module;
    }

    @Override
    public final void run() {
        // The lock is released in finally, so a throwing getImageData does not leave it held.
        controller.captureLock.acquire();
        ImageData imagedata = null;
        try {
            imagedata = controller.getImageData(true);
        } finally {
            controller.captureLock.release();
        }
        // Null sends 3, which ends the flow; invalid sends 2, which makes MainHandler show a
        // message dialog.
        if (imagedata == null) {
            controller.handler.sendEmptyMessage(3);
        } else if (!imagedata.valid) {
            controller.handler.sendEmptyMessage(2);
        } else{
            int rotation = controller.getOrientation();
            // Flipping by 180 turns 270 into 90.
            if (controller.reverseOrientation) {
                rotation = (rotation + 180) % 360;
            }
            Uri uri = controller.saveImage(imagedata.data, imagedata.width, imagedata.height, rotation);
            if (uri != null) {
                controller.activity.notifyNewPicture(false, uri);
                CameraUtil.broadcastFile(controller.activity, uri);
            }
            // Code 3 is sent even when saveImage returns null.
            controller.handler.sendMessage(controller.handler.obtainMessage(3));
        }
    }
}
