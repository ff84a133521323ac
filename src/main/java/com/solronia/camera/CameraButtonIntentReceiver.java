package com.solronia.camera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class CameraButtonIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Launches CameraActivity only if the camera with the stored id opens; otherwise the
        // broadcast is ignored.
        CameraHolder holder = CameraHolder.getInstance();
        if (holder.open(CameraSettings.getCameraId((SharedPreferences) new ModuleSettings(context))) == null) {
            return;
        }
        holder.keep(3000);
        holder.release();
        Intent secureCameraIntent = new Intent("android.intent.action.MAIN");
        secureCameraIntent.setClass(context, CameraActivity.class);
        secureCameraIntent.addCategory("android.intent.category.LAUNCHER");
        // FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TOP; a receiver context needs a new task.
        secureCameraIntent.setFlags(335544320);
        context.startActivity(secureCameraIntent);
    }
}
