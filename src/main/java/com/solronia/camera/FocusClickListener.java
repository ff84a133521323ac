/*
 * On a click, opens the module's camera controls at the capture button's position, or at the menu
 * button's when there is no capture button; nothing happens while the controls are absent.
 */
package com.solronia.camera;

import android.view.View;

final class FocusClickListener implements View.OnClickListener {
    final PhotoModule module;

    FocusClickListener(final PhotoModule module) {
        this.module = module;
    }

    @Override
    public final void onClick(final View v) {
        if (this.module.cameraControls != null) {
            int tapX = (int)this.module.menuButton.getX();
            int tapY = (int)this.module.menuButton.getY();
            if (this.module.captureButton != null) {
                tapX = (int)this.module.captureButton.getX();
                tapY = (int)this.module.captureButton.getY();
            }
            this.module.cameraControls.showAt(tapX, tapY);
        }
    }
}
