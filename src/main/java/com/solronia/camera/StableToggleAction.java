/*
 * Flips the stable preference between on and off, logs its previous value, and hands it to the
 * settings menu.
 */
package com.solronia.camera;

import android.util.Log;

import com.solronia.camera.ui2.Action;

final class StableToggleAction implements Action {
    final PhotoSettingsMenu parent;

    StableToggleAction(final PhotoSettingsMenu parent) {
        this.parent = parent;
    }

    @Override
    public final void execute() {
        final ListPreference stable = this.parent.mPreferenceGroup.findPreference("pref_camera_stable_key");
        final String oval = stable.getValue();
        // A null value is treated as off, so the first use turns it on.
        if (oval == null || "off".equals(oval)) {
            stable.setValue("on");
        } else {
            stable.setValue("off");
        }
        Log.i("CAM_photocontrol", "stable=" + oval);
        this.parent.onSettingSelected(stable);
    }
}
