/*
 * Toggles the picture-size preference between the value "Fast" and a regular size. After either
 * change it refreshes the button icons and reports the preference through onSettingSelected. A
 * missing preference makes it a no-op.
 */
package com.solronia.camera;

import android.util.Log;

import com.solronia.camera.ui2.Action;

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
            String value = listpreference.getValue();
            Log.i("CAM_photocontrol", (new StringBuilder("fastmode=")).append(value).toString());
            if ("Fast".equals(value)) {
                CharSequence entryValues[] = listpreference.entryValues;
                String regularSize;
                // The longer string of the second and last entries wins; on equal length the last
                // one wins. For example, "1920x1080" (9 chars) beats "640x480" (7). At least two
                // entry values must exist.
                if (entryValues[1].length() > entryValues[entryValues.length - 1].length()) {
                    regularSize = entryValues[1].toString();
                } else {
                    regularSize = entryValues[entryValues.length - 1].toString();
                }
                Log.i("CAM_photocontrol", (new StringBuilder("defstr=")).append(regularSize).toString());
                if (regularSize != null) {
                    // The chosen "WxH" entry value is stored.
                    listpreference.setValue(regularSize);
                }
            } else {
                // Any value other than "Fast", including a regular size, switches back to "Fast".
                listpreference.setValue("Fast");
            }
            owner.updateButtonIcons();
            owner.onSettingSelected(listpreference);
        }
    }
}
