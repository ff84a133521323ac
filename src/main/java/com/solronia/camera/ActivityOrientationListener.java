/*
 * Turns raw sensor degrees into the nearest right angle and passes only real changes to
 * CameraActivity, so the module gets one call per quarter turn.
 */
package com.solronia.camera;

import android.content.Context;
import android.view.OrientationEventListener;

/**
 * The activity's device-orientation listener: keeps CameraActivity.orientation rounded to 0, 90,
 * 180 or 270 and tells the module of each change. Also the activity's orientationManager.
 */
final class ActivityOrientationListener extends OrientationEventListener {
    final CameraActivity activity;

    ActivityOrientationListener(Context context, CameraActivity activity) {
        super(context);
        this.activity = activity;
        // Building the listener is enough to install it as the activity's orientationManager.
        activity.orientationManager = this;
    }

    @Override
    public void onOrientationChanged(int orientation) {
        if (orientation == ORIENTATION_UNKNOWN) {
            return;
        }
        // Adding 45 and then truncating picks the nearest multiple of 90. For example, 44 gives 0,
        // 46 gives 90, and 350 gives 360, which the modulo turns into 0.
        int rounded = ((orientation + 45) / 90 * 90) % 360;
        if (rounded != activity.orientation) {
            activity.orientation = rounded;
            if (activity.sModule != null) {
                activity.sModule.onOrientationChanged(rounded);
            }
        }
    }

    /**
     * Rotation of the display in degrees.
     */
    int getDisplayRotation() {
        return CameraUtil.getDisplayRotation(activity);
    }
}
