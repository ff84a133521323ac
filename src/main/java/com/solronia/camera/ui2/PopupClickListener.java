/*
 * Click listener that dismisses its TimeIntervalPopup, whichever view was clicked.
 */
package com.solronia.camera.ui2;

import android.view.View;

final class PopupClickListener implements View.OnClickListener {
    final TimeIntervalPopup popup;

    PopupClickListener(TimeIntervalPopup popup) {
        this.popup = popup;
    }

    @Override
    public final void onClick(View view) {
        popup.dismissPopup();
    }
}
