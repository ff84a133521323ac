/*
 * On a long press, opens the camera controls at the capture button, or the menu button without
 * one, and hides the hint and HDR progress labels.
 */
package com.solronia.camera;

import android.view.View;

final class LongPressClearListener implements View.OnLongClickListener {
    final PhotoModule module;

    LongPressClearListener(final PhotoModule module) {
        this.module = module;
    }

    @Override
    public final boolean onLongClick(final View v) {
        if (this.module.cameraControls != null) {
            int tapX = (int)this.module.menuButton.getX();
            int tapY = (int)this.module.menuButton.getY();
            if (this.module.captureButton != null) {
                tapX = (int)this.module.captureButton.getX();
                tapY = (int)this.module.captureButton.getY();
            }
            this.module.cameraControls.showAt(tapX, tapY);
            this.module.hintLabel.setVisibility(View.GONE);
            this.module.hdrProgressText.setVisibility(View.GONE);
        }
        // Returning true consumes the long press, so no click is delivered after it.
        return true;
    }
}
