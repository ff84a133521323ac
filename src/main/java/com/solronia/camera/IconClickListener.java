/*
 * Routes clicks on PhotoModule's indicator icons by comparing the clicked view against each icon
 * field in turn, so one click can match several checks. The torch icon is handled at all times and
 * writes camera parameters directly, while every other icon is ignored during recording. Most
 * icons only write a preference value, usually resetting it to "off" or "auto", or stepping
 * through its entry values. After those writes, scheduleSettingsUpdate(4) is called once, and a
 * camera-id click then asks the module to switch cameras.
 */
package com.solronia.camera;

import android.view.View;

import java.util.List;

final class IconClickListener implements View.OnClickListener {
    final PhotoModule photoModule;

    private IconClickListener(PhotoModule pm) {
        super();
        this.photoModule = pm;
    }

    IconClickListener(PhotoModule pm, byte b) {
        this(pm);
    }

    @Override
    public final void onClick(View v) {
        // The torch is checked before the recording test, so it can be toggled while recording;
        // any flash mode other than "off" counts as on and is turned off.
        if (v == photoModule.torchIndicator) {
            if ("off".equals(photoModule.cameraParameters.getFlashMode())) {
                photoModule.cameraParameters.setFlashMode("torch");
                photoModule.updateVideoFlash(true, true);
            } else {
                photoModule.cameraParameters.setFlashMode("off");
                photoModule.updateVideoFlash(true, false);
            }
            // Unlike the preference writes below, the new flash mode reaches the camera at once
            // through setParameters.
            photoModule.cameraProxy.setParameters(photoModule.cameraParameters);
        }
        // Everything from here on, including the settings update and the camera switch, is skipped
        // while recording.
        if (!PhotoModule.isRecording) {
            if (v == photoModule.burstIndicator) {
                photoModule.preferenceGroup.findPreference("pref_camera_burst_key").setValue("1");
                photoModule.preferenceGroup.findPreference("pref_camera_bracketing_key").setValue("0");
            }
            if (v == photoModule.pictureSizeIndicator) {
                photoModule.updatePictureSize();
                ListPreference pref = photoModule.preferenceGroup.findPreference("pref_camera_picturesize_key");
                if (pref != null) {
                    CharSequence[] entries = pref.entryValues;
                    // Picks entry 1 or the last entry, whichever value string is longer, with ties
                    // going to the last; for example "1600x1200" at index 1 beats a last entry of
                    // "640x480". Needs at least two entry values.
                    int i = entries[1].length() > entries[entries.length - 1].length() ? 1 : entries.length - 1;
                    pref.setValue(entries[i].toString());
                }
            }
            // extraIndicators and INDICATOR_KEYS are parallel arrays. A preference with exactly
            // "off" then "on" toggles in place, and any other shape opens a popup.
            for (int i2 = 0; i2 < photoModule.extraIndicators.length; i2++) {
                if (v == photoModule.extraIndicators[i2]) {
                    String key = CameraSettings.INDICATOR_KEYS[i2];
                    ListPreference pref = photoModule.preferenceGroup.findPreference(key);
                    if (pref != null) {
                        CharSequence[] entries = pref.entryValues;
                        if (entries.length == 2 && "off".equals(entries[0]) && "on".equals(entries[1])) {
                            if ("on".equals(pref.getValue())) {
                                pref.setValue("off");
                            } else {
                                pref.setValue("on");
                            }
                        } else {
                            photoModule.settingsMenu.showPopup(pref, -1);
                        }
                    }
                }
            }
            // Read once for the HDR, raw and scene checks; the manual-control and focus checks
            // call getPasmMode again.
            int pasmMode = photoModule.getPasmMode();
            String flashvalue;
            if (v == photoModule.flashIndicator) {
                ListPreference pref = photoModule.preferenceGroup.findPreference("pref_camera_flashmode_key");
                // Without the preference, the cycle below starts from "off".
                flashvalue = "off";
                if (pref != null) {
                    flashvalue = pref.getValue();
                }
                List supportedFlash = photoModule.cameraParameters.getSupportedFlashModes();
                // The loop runs only when "off" is supported, which makes it end: any value
                // reaches "off" within three steps. For example "auto" with off and on supported
                // becomes "on", and "on" with off and torch supported becomes "off".
                if (CameraUtil.isSupported("off", supportedFlash)) {
                    // Cycle off -> auto -> on until a supported mode is found.
                    do {
                        switch (flashvalue) {
                            case "off": {
                                flashvalue = "auto";
                                break;
                            }
                            case "auto": {
                                flashvalue = "on";
                                break;
                            }
                            default: {
                                flashvalue = "off";
                                break;
                            }
                        }
                    } while (!CameraUtil.isSupported(flashvalue, supportedFlash));
                }
                // When "off" is unsupported the value is left as read, and it is written back only
                // if it is supported.
                if (CameraUtil.isSupported(flashvalue, supportedFlash) && pref != null) {
                    pref.setValue(flashvalue);
                }
            }
            // Ignored in PASM mode 6. Turning HDR off also moves an "hdr" scene mode back to
            // "auto", so neither setting keeps HDR on.
            if (v == photoModule.hdrIndicator && pasmMode != 6) {
                photoModule.preferenceGroup.findPreference("pref_camera_hdr_key").setValue("off");
                if ("hdr".equals(photoModule.currentSceneMode)) {
                    photoModule.preferenceGroup.findPreference("pref_camera_scenemode_key").setValue("auto");
                }
            }
            if (v == photoModule.lowLightIndicator) {
                ListPreference pref = photoModule.preferenceGroup.findPreference("pref_lowlight_key");
                if (pref != null) {
                    pref.setValue("off");
                }
            }
            // Ignored in PASM mode 5.
            if (v == photoModule.rawIndicator && pasmMode != 5) {
                photoModule.preferenceGroup.findPreference("pref_raw_key").setValue("off");
            }
            if (v == photoModule.postProcessingIndicator) {
                photoModule.preferenceGroup.findPreference("pref_postprocessing_key").setValue("off");
            }
            // The scene icon does nothing in PASM modes 7 to 11.
            if (v == photoModule.sceneIndicator && pasmMode != 11 && pasmMode != 8 && pasmMode != 7 && pasmMode != 9 && pasmMode != 10) {
                photoModule.preferenceGroup.findPreference("pref_camera_scenemode_key").setValue("auto");
            }
            if (v == photoModule.gpsIndicator) {
                photoModule.preferenceGroup.findPreference("pref_camera_recordlocation_key").setValue("off");
                // Location recording is stopped on the provider right away, not only through the
                // preference.
                photoModule.locationProvider.recordLocation(false);
            }
            if (v == photoModule.stableIndicator) {
                photoModule.preferenceGroup.findPreference("pref_camera_stable_key").setValue("off");
            }
            if (v == photoModule.whiteBalanceIndicator) {
                photoModule.preferenceGroup.findPreference("pref_camera_whitebalance_key").setValue("auto");
            }
            if (v == photoModule.meteringAreaIcon) {
                // Flips the setting: when isValueOn reports it on it becomes "off", otherwise
                // "on"; the focus-area icon below works the same way.
                photoModule.preferenceGroup.findPreference("pref_onscreen_metering_area_key").setValue(
                        photoModule.preferences.isValueOn("pref_onscreen_metering_area_key", "off") ? "off" : "on");
            }
            if (v == photoModule.focusAreaIcon) {
                photoModule.preferenceGroup.findPreference("pref_onscreen_focus_area_key").setValue(
                        photoModule.preferences.isValueOn("pref_onscreen_focus_area_key", "off") ? "off" : "on");
            }
            // Showing the manual controls copies the camera's current ISO and shutter values into
            // the preferences the camera has. Hiding them resets both to auto, except in PASM mode 3,
            // where they stay visible.
            if (v == photoModule.exposureStatsFrame || v == photoModule.isoIcon || v == photoModule.shutterSpeedIcon) {
                if (photoModule.manualControls.getVisibility() == View.GONE) {
                    photoModule.setManualControlsVisible(true);
                    if (photoModule.preferenceGroup != null) {
                        photoModule.setGroupValue("pref_camera_iso_key", photoModule.cameraParameters.get("iso-value"));
                        photoModule.setGroupValue("pref_shutter_key", photoModule.cameraParameters.get("shutter-value"));
                    }
                } else if (photoModule.getPasmMode() != 3) {
                    photoModule.setManualControlsVisible(false);
                    if (photoModule.preferenceGroup != null) {
                        photoModule.setGroupValue("pref_camera_iso_key", "auto");
                        photoModule.setGroupValue("pref_shutter_key", "auto");
                    }
                }
            }
            // Left alone in PASM mode 3, the same mode in which the manual controls stay visible.
            if (v == photoModule.focusModeIndicator && photoModule.getPasmMode() != 3) {
                ListPreference pref = photoModule.preferenceGroup.findPreference("pref_camera_focusmode_key");
                if (pref != null) {
                    pref.setValue("auto");
                }
            }
            if (v == photoModule.timerIndicator) {
                // Index 0 selects the timer's first entry value.
                photoModule.preferenceGroup.findPreference("pref_camera_timer_key").setValueIndex(0);
            }
            // Runs after every click made while not recording, even one that matched no icon, and
            // before the camera switch below.
            photoModule.scheduleSettingsUpdate(4);
            if (v == photoModule.cameraIdIndicator) {
                ListPreference pref = photoModule.preferenceGroup.findPreference("pref_camera_id_key");
                if (pref != null) {
                    // Steps to the next entry and wraps to the first: with values "0" and "1" and
                    // current value "1", (1 + 1) % 2 gives 0. Each entry value must be an integer
                    // string, or parseInt throws.
                    int index = pref.findIndexOfValue(pref.getValue());
                    CharSequence[] entries = pref.entryValues;
                    int nextCameraId = Integer.parseInt((String) entries[(index + 1) % entries.length]);
                    photoModule.requestCameraSwitch(nextCameraId);
                }
            }
        }
    }
}
