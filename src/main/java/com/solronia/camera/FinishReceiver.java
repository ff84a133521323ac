/*
 * Closes the activity passed to its constructor whenever it receives a broadcast, without reading
 * the intent or its extras.
 */
package com.solronia.camera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class FinishReceiver extends BroadcastReceiver {
    final ActivityBase activity;

    FinishReceiver(ActivityBase base) {
        super();
        this.activity = base;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        this.activity.finish();
    }
}
