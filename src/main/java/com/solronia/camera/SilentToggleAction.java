/*
 * Flips the silent preference between its first two entries, refreshes the menu's button icons,
 * then hands the preference to the menu.
 */
package com.solronia.camera;

import com.solronia.camera.ui2.Action;

final class SilentToggleAction implements Action {
    final PhotoSettingsMenu parent;

    SilentToggleAction(final PhotoSettingsMenu parent) {
        this.parent = parent;
    }

    @Override
    public final void execute() {
        final ListPreference silent = this.parent.mPreferenceGroup.findPreference("pref_camera_silent_key");
        if (silent != null) {
            // Index 0 becomes 1 and index 1 becomes 0 through (index + 1) % 2.
            silent.setValueIndex((silent.findIndexOfValue(silent.getValue()) + 1) % 2);
            this.parent.updateButtonIcons();
            this.parent.onSettingSelected(silent);
        }
    }
}
