/*
 * A dialog button listener that finishes the activity it was built with, whichever button was
 * pressed, because the which value is never checked.
 */
package com.solronia.camera;

import android.app.Activity;
import android.content.DialogInterface;

final class FinishOnClickListener implements DialogInterface.OnClickListener {
    
	FinishOnClickListener(Activity activity) {
        this.activity = activity;
    }

	@Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
    
    final Activity activity;
	
}
