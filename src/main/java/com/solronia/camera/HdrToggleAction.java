/*
 * Flips the HDR preference between its first two entries, then refreshes the icons and reports the
 * change. It does nothing when the preference is missing.
 */
package com.solronia.camera;

import com.solronia.camera.ui2.Action;

final class HdrToggleAction implements Action {
    final PhotoSettingsMenu owner;
    HdrToggleAction(PhotoSettingsMenu photosettingsmenu) {
        super();
        owner = photosettingsmenu;
    }

    @Override
    public final void execute() {
        int i;
        ListPreference listpreference = owner.mPreferenceGroup.findPreference("pref_camera_hdr_key");
        if (listpreference != null) {
            i = listpreference.findIndexOfValue(listpreference.getValue());
            // (i + 1) % 2 maps 0 to 1 and 1 to 0. A higher index folds into 0 or 1 by parity, so 2
            // gives 1.
            listpreference.setValueIndex((i + 1) % 2);
            owner.updateButtonIcons();
            owner.onSettingSelected(listpreference);
        }
    }
}
