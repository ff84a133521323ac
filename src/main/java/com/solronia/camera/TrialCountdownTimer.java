/*
 * Ten-second countdown for TrialController's activity. The tick and finish callbacks each end the
 * process first if the activity is paused. Ticks rewrite the dialog with the seconds left. The
 * finish clears trialActive, dismisses the dialog and calls onConfigurationChanged(null) on a
 * CameraActivity.
 */
package com.solronia.camera;

import android.os.CountDownTimer;
import android.util.Log;

import com.solronia.snap.R;

final class TrialCountdownTimer extends CountDownTimer {
    final TrialController owner;
    TrialCountdownTimer(TrialController trialcontroller) {
        // A 10000 ms total with a 1000 ms interval gives about ten ticks.
        super(10000L, 1000L);
        owner = trialcontroller;
    }

    @Override
    public final void onFinish() {
        Log.i("ActivityBase", "onFinish");
        if (owner.activity.paused) {
            owner.activity.finish();
            // System.exit does not return, so nothing below it runs in that case.
            System.exit(0);
        }
        owner.activity.trialActive = false;
        if (owner.activity.dialog != null) {
            owner.activity.dialog.dismiss();
        }
        if (owner.activity instanceof CameraActivity) {
            ((CameraActivity)owner.activity).onConfigurationChanged(null);
        }
    }

    @Override
    public final void onTick(long millisUntilFinished) {
        Log.i("ActivityBase", (new StringBuilder("onTick")).append(millisUntilFinished).toString());
        if (owner.activity.paused) {
            owner.activity.finish();
            System.exit(0);
        }
        if (owner.activity.dialog != null) {
            // Seconds are whole by integer division, so 9500 ms shows 9.
            owner.activity.dialog.setMessage((new StringBuilder()).append(owner.activity.getResources().getString(R.string.trial_dialog_body)).append("\n\n").append(owner.activity.getResources().getString(R.string.please_wait)).append(":").append(millisUntilFinished / 1000L).toString());
        }
    }
}
