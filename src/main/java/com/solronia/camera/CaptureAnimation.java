/*
 * Plain state for the capture flash animation: whether it runs, when it started and the
 * orientation to draw it in.
 */
package com.solronia.camera;

/**
 * State of the capture (flash) animation drawn over the preview. animState 1 is ready, 2 is
 * running since animStartTime (uptime ms).
 */
final class CaptureAnimation {
    int animState = 1;
    long animStartTime;
    int orientation;

    void setOrientation(int orientation) {
        this.orientation = orientation;
    }
}
