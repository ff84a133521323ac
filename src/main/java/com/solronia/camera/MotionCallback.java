/*
 * Reports panning speed during panorama capture: a too-fast flag, the summed rates and the last
 * offset.
 */
package com.solronia.camera;

/**
 * Panning motion of the panorama capture: rates (sums) and the last offset, in preview quarters.
 */
interface MotionCallback {
    void onMotion(boolean tooFast, float sumX, float sumY, float lastX, float lastY);
}
