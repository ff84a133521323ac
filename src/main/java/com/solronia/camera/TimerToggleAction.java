/*
 * Toggles the timer preference between 0 and the value of the timer default preference, then hands
 * it to the settings menu.
 */
package com.solronia.camera;

import com.solronia.camera.ui2.Action;

final class TimerToggleAction implements Action {
    final PhotoSettingsMenu parent;

    TimerToggleAction(final PhotoSettingsMenu parent) {
        this.parent = parent;
    }

    @Override
    public final void execute() {
        final ListPreference timer = this.parent.mPreferenceGroup.findPreference("pref_camera_timer_key");
        if (timer != null) {
            // Only the exact string 0 counts as off; any other value, null included, is reset to
            // 0.
            if ("0".equals(timer.getValue())) {
                timer.setValue(this.parent.mPreferenceGroup.findPreference("pref_camera_timer_default_key").getValue());
            } else {
                timer.setValue("0");
            }
            this.parent.onSettingSelected(timer);
        }
    }
}
