/*
 * Thin holder of one PieMenu that shows it at a touch point and disables it on demand.
 */
package com.solronia.camera;

import com.solronia.camera.ui2.PieMenu;

/**
 * The camera controls the menu button, the shutter long press and the pinch zoom act on: the pie
 * menu opened at a point, hidden while a pinch is in progress.
 */
final class CameraControls {
    final PieMenu pie;

    CameraControls(final PieMenu pie) {
        this.pie = pie;
    }

    final void showAt(final int x, final int y) {
        pie.showAtPoint(x, y);
    }

    /**
     * While focusing is true the pie is disabled; false enables it again.
     */
    final void setFocusing(final boolean focusing) {
        pie.setDisabled(focusing);
    }
}
