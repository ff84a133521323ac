/*
 * start marks the trial active and builds the dialog with its quit button. It stores the dialog on
 * the activity and shows it, then starts the countdown, which receives this controller. Each call
 * builds a new dialog and a new timer.
 */
package com.solronia.camera;

import android.app.AlertDialog;

import com.solronia.snap.R;

/**
 * The trial nag shown when the licence is refused: a dialog that cannot be cancelled, counting
 * down 10 s (TrialCountdownTimer); only its quit button leaves early.
 */
final class TrialController {
    final ActivityBase activity;

    TrialController(ActivityBase activity) {
        this.activity = activity;
    }

    void start() {
        activity.trialActive = true;
        activity.dialog = new AlertDialog.Builder(activity)
                .setMessage(R.string.trial_dialog_body)
                .setCancelable(false)
                .setNegativeButton(R.string.quit, new FinishOnClickListener(activity))
                .create();
        activity.dialog.show();
        new TrialCountdownTimer(this).start();
    }
}
