/*
 * Forwards a dialog button press to the handler activity's onClick with the owner's
 * applyFilterView, so the dialog acts like a click on that view.
 */
package com.solronia.camera;

import android.content.DialogInterface;

final class HdrFirstDialogListener implements android.content.DialogInterface.OnClickListener {

    final HDRActivity clickHandler;
    final HDRActivity viewOwner;

    HdrFirstDialogListener(HDRActivity owner, HDRActivity handler) {
        viewOwner = owner;
        clickHandler = handler;
    }

    public final void onClick(DialogInterface dialoginterface, int i) {
        clickHandler.onClick(viewOwner.applyFilterView);
    }
}
