package com.solronia.camera;

import com.solronia.camera.ui2.Action;

/**
 * Action that opens the panorama module through the owning activity.
 */
final class SettingsOpenAction implements Action {
    final PhotoSettingsMenu parent;

    SettingsOpenAction(final PhotoSettingsMenu parent) {
        this.parent = parent;
    }

    @Override
    public final void execute() {
        this.parent.mActivity.switchToModule();
    }
}
