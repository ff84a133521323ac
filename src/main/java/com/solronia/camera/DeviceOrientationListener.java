package com.solronia.camera;

import android.content.Context;
import android.view.OrientationEventListener;

final class DeviceOrientationListener extends OrientationEventListener {
    final VideoModule controller;
    public DeviceOrientationListener(VideoModule videomodule, Context context) {
        super(context);
        controller = videomodule;
    }

    @Override
    public final void onOrientationChanged(int orientation) {
        // -1 means orientation unknown; it is skipped so the smoothed value is not disturbed.
        if (orientation == -1) {
            return;
        }
        controller.smoothedOrientation = CameraUtil.smoothOrientation(orientation, controller.smoothedOrientation);
        orientation = (controller.smoothedOrientation + CameraUtil.getDisplayRotation(controller.activity)) % 360;
        // Preview compensation is reset only when the combined orientation changes.
        if (controller.displayOrientation != orientation) {
            controller.displayOrientation = orientation;
            controller.activity.preview.setCompensation(0);
            controller.activity.preview.updateCompensation();
            return;
        }
    }
}
