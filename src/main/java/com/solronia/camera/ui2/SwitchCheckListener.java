/*
 * Maps a switch toggle to a value index, checked to 1 and unchecked to 0. It selects that index on
 * the owning row, then calls InLineSettingSwitch.notifyCheckedChanged with the row.
 */
package com.solronia.camera.ui2;

import android.widget.CompoundButton;

final class SwitchCheckListener implements CompoundButton.OnCheckedChangeListener {
    final InLineSettingSwitch owner;

    SwitchCheckListener(final InLineSettingSwitch owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        owner.selectIndex(isChecked ? 1 : 0);
        InLineSettingSwitch.notifyCheckedChanged(this.owner);
    }
}
