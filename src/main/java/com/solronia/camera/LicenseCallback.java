/*
 * Handles the license check outcomes for ActivityBase: bn and C only log, while B acts on one
 * specific error code by either exiting the process or showing the license screen, as the
 * activity's exitOnLicenseFailure flag decides.
 */
package com.solronia.camera;

import android.os.Build;
import android.util.Log;

import com.b.a.a.a.m;

/**
 * Receives the result of the license check.
 */
public final class LicenseCallback implements m {
    protected LicenseCallback(ActivityBase activityBase) {
        mActivity = activityBase;
    }

    @Override
    public final void bn() {
        Log.i("ActivityBase", "License is Good");
    }

    @Override
    public final void B(int nErrorCode) {
        // An activity that is already finishing is left alone, so no log, exit or license screen
        // happens during teardown.
        if (mActivity.isFinishing()) return;

        Log.i("ActivityBase", "License is Bad! " + nErrorCode);
        if (nErrorCode == 561
                && !"MSM7630_SURF".equals(Build.BOARD)) {
            if (mActivity.exitOnLicenseFailure) {
                System.exit(0);
            } else {
                mActivity.showLicense();
            }
        }
    }

    @Override
    public final void C(int reason) {
        Log.i("ActivityBase", "License application error " + reason);
    }
    
    final ActivityBase mActivity;
}
