/*
 * Contract a preview view uses to ask its host for redraws and readiness.
 */
package com.solronia.camera;

/**
 * What a preview view calls back on its host: redraw, and whether the camera can take input.
 */
interface CameraHost {
    void requestRender();

    boolean isReady();
}
