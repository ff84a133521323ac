/*
 * Reacts to pasmView tabs. Highlighting a tab can vibrate and shows the tab title. Selecting a tab
 * stores it as the pasm preference, then either opens another module for index 12 or refreshes the
 * camera mode, supported parameters, menu icons and focus state. pasmMode remembers the last tab
 * seen, so vibration fires only when the highlight moves to a different tab.
 */
package com.solronia.camera;

import android.content.Context;
import android.os.Build;
import android.os.Vibrator;
import android.view.View;

import com.solronia.camera.ui2.IndexListener;
import com.solronia.snap.R;

final class PasmModeListener implements IndexListener {
    /**
     * Last tab index seen by either callback; it starts at 0.
     */
    int pasmMode;
    final PhotoModule module;

    PasmModeListener(final PhotoModule module) {
        this.module = module;
        this.pasmMode = 0;
    }

    @Override
    public final void onTabSelected(final int index) {
        this.pasmMode = index;
        // Leaving the RAW, HDR or a scene position undoes what it switched on.
        int left = this.module.getPasmMode();
        // Reselecting the current mode leaves the RAW, HDR and scene settings as they are.
        if (left != index) {
            if (left == 5) {
                this.module.setPreference("pref_raw_key", "off");
            } else if (left == 6) {
                this.module.setPreference("pref_camera_hdr_key", "off");
            } else if (left >= 7 && left <= 11) {
                this.module.setPreference("pref_camera_scenemode_key", "auto");
            }
        }
        // Index 12 is stored and marked selected, then the panorama module opens. No camera or
        // focus refresh happens on this path.
        if (index == 12) {
            this.module.pasmView.setSelected(index);
            this.module.setPreference("pref_pasm_key", String.valueOf(index));
            this.module.activity.switchToModule();
        } else {
            this.module.setPreference("pref_pasm_key", String.valueOf(index));
            PhotoModule.refreshCameraMode(this.module);
            // The supported parameter query is skipped while no camera is open, but the menu and
            // focus steps below run regardless.
            if (this.module.cameraProxy != null) {
                this.module.cameraProxy.getSupportedParameters();
            }
            this.module.settingsMenu.refreshIconPreferences();
            this.module.focusManager.cancelAutoFocus();
            this.module.focusManager.resetFocusState();
            this.module.scheduleSettingsUpdate(12);
        }
    }

    @Override
    public final void onTabHighlighted(final int v) {
        if (v >= 0) {
            // Vibration needs a changed highlight and the vibrate preference on, judged against
            // the string resource default; the service is looked up once and kept on the module.
            if (this.pasmMode != v
                    && this.module.preferences.isValueOn("pref_pasm_vibrate_key", this.module.activity.getString(R.string.pasm_vibrate_default))) {
                if (this.module.vibrator == null) {
                    this.module.vibrator = (Vibrator) this.module.activity.getSystemService(Context.VIBRATOR_SERVICE);
                }
                if (Build.MANUFACTURER.startsWith("Sony")) {
                    this.module.vibrator.vibrate(25);
                } else {
                    this.module.vibrator.vibrate(15);
                }
                this.pasmMode = v;
            }
            // With pasmView at size 0 the title goes to the hint label, otherwise to the HDR
            // progress text.
            if (this.module.pasmView.getSize() == 0f) {
                this.module.hintLabel.setText(this.module.pasmView.getTitle());
                this.module.hintLabel.setVisibility(View.VISIBLE);
            } else {
                this.module.hdrProgressText.setText(this.module.pasmView.getTitle());
                this.module.hdrProgressText.setVisibility(View.VISIBLE);
            }
            return;
        }
        // A negative index means no tab is highlighted, so both labels are hidden, each only if it
        // exists.
        if (this.module.hdrProgressText != null) {
            this.module.hdrProgressText.setVisibility(View.GONE);
        }
        if (this.module.hintLabel != null) {
            this.module.hintLabel.setVisibility(View.GONE);
        }
    }
}
