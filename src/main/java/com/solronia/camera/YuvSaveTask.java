/*
 * Calls the YUV listener's picture callback on the UI thread with a new 64-byte array; the frames
 * were already copied natively.
 */
package com.solronia.camera;

final class YuvSaveTask implements Runnable {
    final YuvReaderListener listener;

    YuvSaveTask(YuvReaderListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        listener.imageSaver.onPictureTaken(new byte[64]);
    }
}
