/*
 * Maps the manual focus slider onto camera parameters, picking one of three schemes by focus mode
 * and by what the parameters report, then schedules a settings update. Nothing happens until both
 * the focus manager and the parameters exist.
 */
package com.solronia.camera;

import android.util.Log;
import android.widget.SeekBar;

final class ManualFocusSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final PhotoModule module;

    ManualFocusSeekBarListener(final PhotoModule module) {
        this.module = module;
    }

    @Override
    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        Log.i("CAM_PhotoModule", "manualFocus:" + progress);
        if (this.module.focusManager != null && this.module.cameraParameters != null) {
            if (!"manual".equals(this.module.focusManager.getFocusMode()) &&
                    !"normal".equals(this.module.focusManager.getFocusMode())) {
                this.module.focusManager.cancelAutoFocus();
            }
            if ("normal".equals(this.module.focusManager.getFocusMode())) {
                // In normal mode the step is scaled to 0 to 60: progress 50 gives 50 * 60 / 100 =
                // 30.
                this.module.cameraParameters.set("manualfocus_step", progress * 60 / 100);
            } else if (this.module.cameraParameters.get("min-focus-pos-index") != null) {
                this.module.cameraParameters.setFocusMode("manual");
                final String min = this.module.cameraParameters.get("min-focus-pos-index");
                final String max = this.module.cameraParameters.get("max-focus-pos-index");
                final int min_i = Integer.parseInt(min);
                final int max_i = Integer.parseInt(max);
                this.module.cameraParameters.set("manual-focus-position", min_i + (max_i - min_i) * progress / 100);
                this.module.cameraParameters.set("manual-focus-pos-type", 0);
            } else {
                // Otherwise focus-pct runs opposite to the slider: progress 30 sends 70.
                this.module.cameraParameters.setFocusMode("manual");
                this.module.cameraParameters.set("focus-pct", 100 - progress);
            }
            this.module.scheduleSettingsUpdate(0);
        }
    }

    @Override
    public final void onStartTrackingTouch(final SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(final SeekBar seekBar) {
    }
}
