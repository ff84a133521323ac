/*
 * Every broadcast this receiver gets calls ActivityBase.finishAll, and the intent's action and
 * extras are ignored.
 */
package com.solronia.camera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class ExitReceiver extends BroadcastReceiver { 
    @Override
	public final void onReceive(Context context, Intent intent) {
    	ActivityBase.finishAll();
    }
}
