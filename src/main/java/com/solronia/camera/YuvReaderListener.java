/*
 * Collects a burst of YUV images, copying each frame's three plane buffers into the manager's
 * native storage. burstCount carries the frame count across calls. When it reaches numBuffers, the
 * count resets, zslSemaphore is released and, if a picture callback exists, a YuvSaveTask is
 * posted to the UI thread.
 */
package com.solronia.camera;

import android.media.Image;
import android.media.ImageReader;
import android.util.Log;

import java.nio.ByteBuffer;

final class YuvReaderListener implements ImageReader.OnImageAvailableListener {
    final PictureCallback imageSaver;
    final Camera2Proxy camera;

    YuvReaderListener(Camera2Proxy camera, PictureCallback callback) {
        this.camera = camera;
        imageSaver = callback;
    }

    @Override
    public final void onImageAvailable(ImageReader reader) {
        Image image = reader.acquireNextImage();
        ByteBuffer[] buffers = new ByteBuffer[3];
        // Chroma strides come from plane 1 and the luma row stride from plane 0. All of them go to
        // nativeCopyBuffer together with the configured picture size.
        int rowStride = image.getPlanes()[1].getRowStride();
        int pixelStride = image.getPlanes()[1].getPixelStride();
        int readerRowStride = image.getPlanes()[0].getRowStride();
        int i = 0;
        while (true) {
            if (i >= 3) {
                break;
            }
            buffers[i] = image.getPlanes()[i].getBuffer();
            i++;
        }

        Log.i("Camera2impl", "Got Yuv Image " + camera.burstCount + "," + rowStride + "," + pixelStride + "," + readerRowStride);
        camera.manager.nativeCopyBuffer(buffers, camera.manager.parameters.pictureWidth, camera.manager.parameters.pictureHeight, rowStride, pixelStride, readerRowStride);
        image.close();
        // For example, with numBuffers of 3 the count goes 1, 2, then 3 on the third frame, which
        // resets it to 0 and releases zslSemaphore.
        camera.burstCount++;
        // Once the whole burst is copied, reset the counter and notify
        if (camera.burstCount >= camera.manager.numBuffers) {
            camera.burstCount = 0;
            camera.zslSemaphore.release();
            if (imageSaver != null) {
                CameraActivity.sInstance.runOnUiThread(new YuvSaveTask(this));
            }
        }
    }
}
