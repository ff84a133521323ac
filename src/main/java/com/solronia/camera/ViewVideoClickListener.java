/*
 * On a click, asks the system to show the recorded video with a VIEW intent whose type comes from
 * the camcorder profile's file format; if no app can handle it, the failure is only logged.
 */
package com.solronia.camera;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;
import android.view.View;

final class ViewVideoClickListener implements View.OnClickListener {
    final PhotoModule module;

    ViewVideoClickListener(final PhotoModule module) {
        this.module = module;
    }

    @Override
    public final void onClick(final View v) {
        final PhotoModule module = this.module;
        final Intent intent = new Intent("android.intent.action.VIEW");
        intent.setDataAndType(module.videoUri, PhotoModule.getVideoMimeType(module.camcorderProfile.fileFormat));
        try {
            module.activity.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Log.e("CAM_PhotoModule", "Couldn't view video " + module.videoUri, ex);
        }
    }
}
