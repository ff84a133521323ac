/*
 * Waits in the background for panorama processing to stop, then restores the UI. onPostExecute
 * runs on the UI thread and skips cancelled tasks. It resets the mosaic, closes the dialog, and
 * shows the preview and controls. It resizes the preview when the surface has a size, then
 * finishes.
 */
package com.solronia.camera;

import android.os.AsyncTask;
import android.view.View;

final class WaitForPanoramaTask extends AsyncTask {
    final VideoModule controller;
    private WaitForPanoramaTask(VideoModule module) {
        super();
        controller = module;
    }

    /**
     * The byte argument is ignored; it only exposes the private constructor.
     */
    WaitForPanoramaTask(VideoModule module, byte unused) {
        this(module);
    }

    // Blocks until the panorama processing stops or the task is cancelled
    private Void waitForProcessing() {
        synchronized (controller.panorama) {
            // The wait returns on a notify on controller.panorama or on an interrupt. After
            // cancel(true), the swallowed exception lets isCancelled end the loop.
            while (!isCancelled() && controller.panorama.running) {
                try {
                    controller.panorama.wait();
                } catch (Exception e) {}
            }
            return null;
        }
    }

    @Override
    protected final Object doInBackground(Object params[]) {
        return waitForProcessing();
    }

    @Override
    protected final void onPostExecute(Object result) {
        controller.resetMosaic();
        controller.dialogs.dismissDialog();
        controller.preview.setVisibility(View.VISIBLE);
        controller.showControls();
        int width = controller.previewSurface.getWidth();
        int height = controller.previewSurface.getHeight();
        // A zero width or height, such as an unlaid surface, skips setPreviewSize.
        if (width != 0 && height != 0) {
            controller.setPreviewSize(width, height);
        }
        controller.finishPanorama();
    }
}
