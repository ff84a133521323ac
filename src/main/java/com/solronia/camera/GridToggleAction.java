/*
 * Flips the grid preference between on and off and hands it to the settings menu.
 */
package com.solronia.camera;

import android.util.Log;

import com.solronia.camera.ui2.Action;

final class GridToggleAction implements Action {
    final PhotoSettingsMenu parent;

    GridToggleAction(final PhotoSettingsMenu parent) {
        this.parent = parent;
    }

    @Override
    public final void execute() {
        final ListPreference grid = this.parent.mPreferenceGroup.findPreference("pref_camera_grid_key");
        final String oval = grid.getValue();
        // A missing value counts as off, so the first use turns the grid on; the log shows the
        // value from before the change.
        if (oval == null || "off".equals(oval)) {
            grid.setValue("on");
        } else {
            grid.setValue("off");
        }
        Log.i("CAM_photocontrol", "grid=" + oval);
        this.parent.onSettingSelected(grid);
    }
}
