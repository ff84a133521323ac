package com.solronia.camera.ui2;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

final class ListPagerAdapter extends PagerAdapter {
    final SnapViewPager pager;

    ListPagerAdapter(SnapViewPager pager) {
        super();
        this.pager = pager;
    }

    // Adds the page's list and restores its saved position.
    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        // A page's list may still be attached, and adding a view that already has a parent throws.
        if (pager.listViews[position].getParent() == null)
            container.addView(pager.listViews[position]);
        pager.listViews[position].setSelection(pager.positions[position]);
        return pager.listViews[position];
    }

    // Saves the list's position and removes it; a half hidden first row counts as scrolled past.
    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        ListView list = ((ListView) object);
        pager.positions[position] = list.getFirstVisiblePosition();
        // Example: first visible 10, top -60, height 100; -60 < -50, so 11 is saved.
        if (list.getChildCount() > 0 && list.getChildAt(0).getTop() < -list.getChildAt(0).getHeight()/2)
            ++pager.positions[position];
        container.removeView((View) object);
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        // Each page's key object is its list view itself.
        return view == object;
    }
}
