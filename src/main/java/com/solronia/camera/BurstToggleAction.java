/*
 * Toggles the burst preference between its first two entries when the menu action runs, then hands
 * the changed preference to the owning settings menu.
 */
package com.solronia.camera;

import com.solronia.camera.ui2.Action;

final class BurstToggleAction implements Action {
    final PhotoSettingsMenu parent;

    BurstToggleAction(final PhotoSettingsMenu parent) {
        this.parent = parent;
    }

    @Override
    public final void execute() {
        final ListPreference burst = this.parent.mPreferenceGroup.findPreference("pref_camera_burst_key");
        if (burst != null) {
            final int index = burst.findIndexOfValue(burst.getValue());
            final int increment;
            // Index 0 moves to 1 and any other index moves back to 0, so entries past the second
            // are never chosen here.
            if (index == 0) {
                increment = 1;
            } else {
                increment = 0;
            }
            burst.setValueIndex(increment);
            this.parent.onSettingSelected(burst);
        }
    }
}
