/*
 * Plays capture sounds through one MediaActionSound, created on first use. release frees it and
 * nulls the field, so a later play creates a new one. Unknown ids play nothing.
 */
package com.solronia.camera;

import android.media.MediaActionSound;

/**
 * Capture sounds: 3 the shutter click, 4 and 5 the start and stop of a recording.
 */
final class SoundPlayer {
    private MediaActionSound sound;

    final void play(final int id) {
        if (sound == null) {
            sound = new MediaActionSound();
        }
        switch (id) {
            case 3:
                sound.play(MediaActionSound.SHUTTER_CLICK);
                break;
            case 4:
                sound.play(MediaActionSound.START_VIDEO_RECORDING);
                break;
            case 5:
                sound.play(MediaActionSound.STOP_VIDEO_RECORDING);
                break;
            default:
                break;
        }
    }

    final void release() {
        if (sound != null) {
            sound.release();
            sound = null;
        }
    }
}
