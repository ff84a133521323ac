/*
 * A plain field holder with no behavior of its own; running is volatile so a change made on one
 * thread is seen by the others.
 */
package com.solronia.camera;

/**
 * Frame bookkeeping of the panorama capture (double-buffered frame indexes, panning rate). The
 * object is also the monitor waited on while running.
 */
final class ProcessQueue {
    volatile boolean running;
    int fillIndex;
    int currentProcessIndex;
    int lastProcessIndex;
    int frameCount;
    /**
     * The stitcher behind the capture.
     */
    Mosaic mosaic;
    boolean firstRun = true;
    float lastTranslationX;
    float lastTranslationY;
    int deltaIndex;
    float deltaXSum;
    float deltaYSum;
    /**
     * Fixed at three entries, allocated once with the object.
     */
    final float[] deltaX = new float[3];
    final float[] deltaY = new float[3];
    float panningRateX;
    float panningRateY;
    int previewWidth;
    int previewHeight;
    MotionCallback progressListener;
}
