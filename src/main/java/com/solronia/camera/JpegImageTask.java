/*
 * Turns one image from the JPEG reader into JPEG bytes and hands them to the picture callback on
 * the UI thread. Without manager.processing, plane 0 is copied out as is. With it, the Y, V and U
 * planes are joined and compressed at the configured size and quality. On every path the image is
 * closed and captureSemaphore released, and this happens before any bytes are posted, so the next
 * capture can begin while saving runs.
 */
package com.solronia.camera;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.Image;
import android.media.ImageReader;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

final class JpegImageTask implements Runnable {
    final ImageReader reader;
    final JpegReaderListener listener;

    JpegImageTask(JpegReaderListener listener, ImageReader reader) {
        this.listener = listener;
        this.reader = reader;
    }

    @Override
    public final void run() {
        Image image = reader.acquireNextImage();
        ByteBuffer buffer;
        byte[] bytes;
        // Row strides are kept in the same Y, V, U order as the packed planes.
        int[] strides = new int[3];

        if (listener.imageSaver != null) {
            buffer = image.getPlanes()[0].getBuffer();
            // Without processing, the remaining bytes of plane 0 are passed on unconverted.
            if (!listener.camera.manager.processing) {
                bytes = new byte[buffer.remaining()];
                buffer.get(bytes);
            } else {
                // Pack Y, V and U planes into one NV21 buffer and compress it to JPEG
                ByteBuffer yBuffer = image.getPlanes()[0].getBuffer();
                ByteBuffer vBuffer = image.getPlanes()[2].getBuffer();
                ByteBuffer uBuffer = image.getPlanes()[1].getBuffer();
                strides[0] = image.getPlanes()[0].getRowStride();
                strides[1] = image.getPlanes()[2].getRowStride();
                strides[2] = image.getPlanes()[1].getRowStride();

                // A chroma pixel stride other than 1 is only logged; packing goes on regardless.
                if (image.getPlanes()[1].getPixelStride() != 1) {
                    Log.e("Camera2impl", "Bad Pixel Strides");
                }

                int ySize = yBuffer.remaining();
                int vSize = vBuffer.remaining();
                int uSize = uBuffer.remaining();
                // Y goes at offset 0, V at ySize and U at ySize + vSize. For example, 100, 49 and 49
                // bytes put V at 100, U at 149, 198 bytes in total.
                byte[] newBytes = new byte[ySize + vSize + uSize];
                yBuffer.get(newBytes, 0, ySize);
                vBuffer.get(newBytes, ySize, vSize);
                uBuffer.get(newBytes, ySize + vSize, uSize);
                // Width and height come from parameters, not from the image itself, and the rect
                // spans that full size, so the whole picture is compressed.
                YuvImage yuvImage = new YuvImage(newBytes, ImageFormat.NV21, listener.camera.manager.parameters.pictureWidth, listener.camera.manager.parameters.pictureHeight, strides);
                Rect rect = new Rect(0, 0, listener.camera.manager.parameters.pictureWidth, listener.camera.manager.parameters.pictureHeight);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                yuvImage.compressToJpeg(rect, listener.camera.manager.parameters.jpegQuality, baos);
                bytes = baos.toByteArray();
            }
            // Closing first returns the reader's buffer before the freed permit can start another
            // capture.
            image.close();
            listener.camera.captureSemaphore.release();
            CameraActivity.sInstance.runOnUiThread(new SaveJpegTask(this, bytes));
        } else {
            // Nothing takes the bytes, but the reader buffer and its permit are still given back.
            image.close();
            listener.camera.captureSemaphore.release();
        }
    }
}
