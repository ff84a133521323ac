/*
 * Per-frame panorama step on the VideoModule, skipped while paused. If the preview is hidden, the
 * step only makes it visible. While panoramaState is 0 it only signals the UI. Otherwise it swaps
 * the ProcessQueue's two buffer indices and reads a frame result from the mosaic. It keeps
 * three-frame moving sums of translation changes and reports rates and offsets to
 * progressListener. From 100 frames on, it stops reading and reports with the first flag set to
 * true.
 */
package com.solronia.camera;

import android.view.View;

final class PanoramaFrameTask implements Runnable {
    final VideoModule controller;
    PanoramaFrameTask(VideoModule module) {
        super();
        controller = module;
    }

    @Override
    public final void run() {
        if (controller.paused) {
            return;
        }
        if (controller.preview.getVisibility() != View.VISIBLE) {
            controller.panoramaUi.uiHandler.postMessage(1);
            controller.preview.setVisibility(View.VISIBLE);
        } else 
        if (controller.panoramaState == 0) {
            controller.panoramaUi.uiHandler.sendEmptyMessage(2);
        } else {
            controller.panoramaUi.uiHandler.postMessage(3);
            ProcessQueue queue = controller.panorama;
            if (queue.running) {
                // Alternate between the two frame buffers
                queue.currentProcessIndex = queue.fillIndex;
                // fillIndex alternates between 0 and 1, and processing takes the old fill index.
                // With fillIndex 1, buffer 1 is processed and buffer 0 is filled next.
                queue.fillIndex = (queue.fillIndex + 1) % 2;
                // Work happens only when this buffer index differs from the last one processed.
                if (queue.currentProcessIndex != queue.lastProcessIndex) {
                    queue.lastProcessIndex = queue.currentProcessIndex;
                    if (queue.frameCount < 100) {
                        float[] frameData = queue.mosaic.setSourceImageFromGPU();
                        // Element 9 of the returned array becomes frameCount, and elements 2 and 5
                        // are read as the x and y translation.
                        queue.frameCount = (int) frameData[9];
                        float translationX = frameData[2];
                        float translationY = frameData[5];
                        // The first frame only records a baseline, so deltas start with the second
                        // frame.
                        if (queue.firstRun) {
                            queue.lastTranslationX = translationX;
                            queue.lastTranslationY = translationY;
                            queue.firstRun = false;
                        } else {
                            // Moving sum of the last three translation deltas
                            int index = queue.deltaIndex;
                            // Removing the slot's old delta before adding the new one keeps each
                            // sum equal to its three slots. Slots 4, 6 and 8 sum to 18; replacing
                            // 4 with 2 gives 16.
                            queue.deltaXSum -= queue.deltaX[index];
                            queue.deltaYSum -= queue.deltaY[index];
                            queue.deltaX[index] = Math.abs(translationX - queue.lastTranslationX);
                            queue.deltaY[index] = Math.abs(translationY - queue.lastTranslationY);
                            queue.deltaXSum += queue.deltaX[index];
                            queue.deltaYSum += queue.deltaY[index];
                            // Each rate is the mean of three deltas in quarter-preview units. A
                            // sum of 30 with previewWidth 480 gives 30 / 120 / 3, about 0.083.
                            queue.panningRateX = queue.deltaXSum / (queue.previewWidth / 4) / 3.0F;
                            queue.panningRateY = queue.deltaYSum / (queue.previewHeight / 4) / 3.0F;
                            queue.lastTranslationX = translationX;
                            queue.lastTranslationY = translationY;
                            queue.deltaIndex = (queue.deltaIndex + 1) % 3;
                        }
                        if (queue.progressListener != null) {
                            // Offsets use the same quarter-preview unit. A translation of 60 with
                            // previewWidth 480 gives 0.5.
                            queue.progressListener.onMotion(false, queue.panningRateX, queue.panningRateY,
                                    queue.lastTranslationX * 4.0F / queue.previewWidth,
                                    queue.lastTranslationY * 4.0F / queue.previewHeight);
                        }
                    } else if (queue.progressListener != null) {
                        // The stored rates and offsets are reported again with true.
                        // PanoramaMotionListener stops capture on that flag.
                        queue.progressListener.onMotion(true, queue.panningRateX, queue.panningRateY,
                                queue.lastTranslationX * 4.0F / queue.previewWidth,
                                queue.lastTranslationY * 4.0F / queue.previewHeight);
                    }
                }
            }
        }
    }
}
