/*
 * Shows the given popup menu on every click of the view it is attached to; which view was clicked
 * is not checked.
 */
package com.solronia.camera;

import android.view.View;
import android.widget.PopupMenu;

final class  HdrMenuButtonListener implements android.view.View.OnClickListener {

    final HDRActivity activity;
    final PopupMenu menu;

    HdrMenuButtonListener(HDRActivity hdrActivity, PopupMenu popupMenu) {
        activity = hdrActivity;
        menu = popupMenu;
    }

    public final void onClick(View view) {
        menu.show();
    }
}
