/*
 * Checked-change listener that passes the switch's new checked state to its popup's
 * setTimeSelectionEnabled.
 */
package com.solronia.camera.ui2;

import android.widget.CompoundButton;

final class TimeSelectionListener implements CompoundButton.OnCheckedChangeListener {
    final TimeIntervalPopup popup;

    TimeSelectionListener(TimeIntervalPopup popup) {
        this.popup = popup;
    }

    @Override
    public final void onCheckedChanged(CompoundButton switchView, boolean isChecked) {
        popup.setTimeSelectionEnabled(isChecked);
    }
}
