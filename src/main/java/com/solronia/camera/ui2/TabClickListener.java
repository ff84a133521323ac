/*
 * Click handler for one tab of MoreSettingPopup: it moves the view pager to that tab, then calls
 * setTab with the same index.
 */
package com.solronia.camera.ui2;

import android.view.View;

final class TabClickListener implements View.OnClickListener {
    final int tabIndex;
    final MoreSettingPopup popup;

    TabClickListener(final MoreSettingPopup popup, final int index) {
        super();
        this.popup = popup;
        this.tabIndex = index;
    }

    @Override
    public final void onClick(final View v) {
        this.popup.viewPager.setCurrentItem(tabIndex);
        this.popup.setTab(tabIndex);
    }
}
