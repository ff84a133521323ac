/*
 * Handles a broadcast by opening the camera chosen in the saved module settings, asking the holder
 * to keep it for 3000 and releasing it, then bringing CameraActivity to the front. If the camera
 * cannot be opened, it does nothing.
 */
package com.solronia.camera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CameraButtonIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        CameraHolder holder = CameraHolder.getInstance();
        if (holder.open(CameraSettings.getCameraId(new ModuleSettings(context))) == null) {
            return;
        }
        holder.keep(3000);
        holder.release();
        Intent launchIntent = new Intent("android.intent.action.MAIN");
        launchIntent.setClass(context, CameraActivity.class);
        launchIntent.addCategory("android.intent.category.LAUNCHER");
        // A receiver context needs a new task.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(launchIntent);
    }
}
