package com.solronia.camera;

import android.util.Log;

import com.solronia.camera.ui2.Action;

/**
 * Toggles picture size between "Fast" and a regular size entry.
 */
final class FastModeToggleAction implements Action {
    final PhotoSettingsMenu owner;
    FastModeToggleAction(PhotoSettingsMenu photosettingsmenu) {
        super();
        owner = photosettingsmenu;
    }

    @Override
    public final void execute() {
        ListPreference listpreference = owner.mPreferenceGroup.findPreference("pref_camera_picturesize_key");
        if (listpreference != null) {
            String s = listpreference.getValue();
            Log.i("CAM_photocontrol", (new StringBuilder("fastmode=")).append(s).toString());
            if ("Fast".equals(s)) {
                CharSequence acharsequence[] = listpreference.entryValues;
                String s1;
                // Needs at least two entries. The longer text of entry 1 and the last entry is
                // chosen: "4000x3000" beats "640x480".
                if (acharsequence[1].length() > acharsequence[acharsequence.length - 1].length()) {
                    s1 = acharsequence[1].toString();
                } else {
                    s1 = acharsequence[acharsequence.length - 1].toString();
                }
                Log.i("CAM_photocontrol", (new StringBuilder("defstr=")).append(s1).toString());
                if (s1 != null) {
                    // The chosen "WxH" entry value is stored.
                    listpreference.setValue(s1);
                }
            } else {
                listpreference.setValue("Fast");
            }
            owner.updateButtonIcons();
            owner.onSettingSelected(listpreference);
        }
    }
}
