/*
 * Stores shutter slider progress as shutter-pct, applies the parameters to the camera, and copies
 * the resulting shutter value into the shutter preference.
 */
package com.solronia.camera;

import android.widget.SeekBar;

final class ShutterSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final PhotoModule module;

    ShutterSeekBarListener(final PhotoModule module) {
        this.module = module;
    }

    @Override
    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        if (this.module.cameraParameters != null) {
            this.module.cameraParameters.set("shutter-pct", progress);
        }
        // The steps are guarded separately: without a camera proxy the parameter is still set and
        // the preference still updated from it.
        if (this.module.cameraProxy != null && this.module.cameraParameters != null) {
            this.module.cameraProxy.applyParameters(this.module.cameraParameters);
        }
        if (this.module.preferenceGroup != null && this.module.cameraParameters != null) {
            this.module.preferenceGroup.findPreference("pref_shutter_key").setValue(this.module.cameraParameters.get("shutter"));
        }
    }

    @Override
    public final void onStartTrackingTouch(final SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(final SeekBar seekBar) {
    }
}
