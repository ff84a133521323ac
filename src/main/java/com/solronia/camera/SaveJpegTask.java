/*
 * Runs on the UI thread to pass the JPEG bytes built by a JpegImageTask to that task's picture
 * callback.
 */
package com.solronia.camera;

final class SaveJpegTask implements Runnable {
    final JpegImageTask task;
    final byte[] data;

    SaveJpegTask(JpegImageTask task, byte[] data) {
        this.task = task;
        this.data = data;
    }

    @Override
    public final void run() {
        task.listener.imageSaver.onPictureTaken(data);
    }
}
