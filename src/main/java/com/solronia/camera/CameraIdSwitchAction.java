/*
 * Asks the menu's listener to switch to the next camera id in the camera id preference's list,
 * wrapping from the last entry to the first.
 */
package com.solronia.camera;

import com.solronia.camera.ui2.Action;

final class CameraIdSwitchAction implements Action {
    final PhotoSettingsMenu parent;

    CameraIdSwitchAction(final PhotoSettingsMenu parent) {
        this.parent = parent;
    }

    @Override
    public final void execute() {
        final ListPreference camid = this.parent.mPreferenceGroup.findPreference("pref_camera_id_key");
        if (camid != null) {
            final int index = camid.findIndexOfValue(camid.getValue());
            // With three ids and the current one at index 2, (2 + 1) % 3 picks index 0, whose
            // string is parsed as the camera id.
            final int cameraId = Integer.parseInt((String) camid.entryValues[(index + 1) % camid.entryValues.length]);
            this.parent.listener.switchCamera(cameraId);
        }
    }
}
