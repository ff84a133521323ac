/*
 * While recording on a device with pause support and the pause preference on, a click pauses or
 * resumes the media recorder and swaps the menu button icon. Otherwise it opens the settings menu
 * at the module's centre. Time spent paused is added up in pausedDuration.
 */
package com.solronia.camera;

import android.os.SystemClock;
import android.view.View;

import com.solronia.snap.R;

final class VideoPauseClickListener implements View.OnClickListener {
    final PhotoModule module;

    VideoPauseClickListener(final PhotoModule module) {
        this.module = module;
    }

    @Override
    public final void onClick(final View v) {
        // The pause preference is read with off as its default.
        if (PhotoModule.isRecording && CameraHolder.isVideoPauseSupported() && this.module.preferences.isValueOn("pref_video_pause_key", "off")) {
            // recordingPaused true means paused, so the tap resumes and shows the pause icon.
            if (this.module.recordingPaused) {
                this.module.mediaRecorder.resume();
                // Resuming adds the paused span: paused at 10000 ms uptime and resumed at 13500 ms
                // adds 3500 ms, and pauseStartTime goes back to 0.
                this.module.pausedDuration += SystemClock.uptimeMillis() - this.module.pauseStartTime;
                this.module.pauseStartTime = 0;
                this.module.menuButton.setImageResource(R.drawable.ic_video_pause);
                this.module.menuButton.setOrientation(this.module.compensationAngle, false);
                this.module.recordingPaused = false;
            } else {
                this.module.mediaRecorder.pause();
                this.module.pauseStartTime = SystemClock.uptimeMillis();
                this.module.menuButton.setImageResource(R.drawable.ic_video_record);
                this.module.menuButton.setOrientation(this.module.compensationAngle, false);
                this.module.recordingPaused = true;
            }
            return;
        }
        if (this.module.settingsMenu != null) {
            this.module.settingsMenu.showMenuAt(this.module.getCenterX(), this.module.getCenterY());
        }
    }
}
