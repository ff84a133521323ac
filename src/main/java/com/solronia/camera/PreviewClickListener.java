/*
 * Opens the result on a tap, but only when the module is not paused and clickTarget is non-null;
 * otherwise the tap is ignored.
 */
package com.solronia.camera;

import android.view.View;

final class PreviewClickListener implements View.OnClickListener {
    final VideoModule controller;
    PreviewClickListener(VideoModule controller) {
        super();
        this.controller = controller;
    }

    @Override
    public final void onClick(View view) {
        if (controller.paused || controller.clickTarget == null) {
            return;
        } else {
            controller.openResult();
            return;
        }
    }
}
