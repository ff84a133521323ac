/*
 * Keeps MoreSettingPopup's tab indicator in step with its view pager.
 */
package com.solronia.camera.ui2;

import android.support.v4.view.ViewPager;

final class TabPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
    final MoreSettingPopup popup;

    TabPageChangeListener(final MoreSettingPopup popup) {
        super();
        this.popup = popup;
    }

    @Override
    public final void onPageScrolled(final int position, final float offset) {
        int width = this.popup.indicator.getWidth();
        // The indicator slides one width per page: at page 1 with offset 0.5 and a 120-pixel
        // indicator, x = 120 + 60 = 180.
        this.popup.indicator.setX(position * width + (int) (width * offset));
    }

    @Override
    public final void onPageSelected(final int position) {
        this.popup.setTab(position);
    }
}
