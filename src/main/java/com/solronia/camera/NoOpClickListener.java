/*
 * Dialog click listener whose onClick does nothing with the dialog or the button.
 */
package com.solronia.camera;

import android.content.DialogInterface;

final class NoOpClickListener implements DialogInterface.OnClickListener {
    final PhotoSettingsMenu owner;
    NoOpClickListener(PhotoSettingsMenu menu) {
        super();
        owner = menu;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
