/*
 * Not a ViewPager itself: it borrows a PagerAdapter and a page listener, but keeps only the
 * current list as a child, asking the adapter to take the old one away and add the new one.
 * MoreSettingPopup fills in listViews and positions before the first setCurrentItem. A sideways
 * drag past the touch slop is taken from the lists, and on release its direction picks the next or
 * previous page.
 */
package com.solronia.camera.ui2;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ListView;

/**
 * Shows one of the more-settings lists at a time; a horizontal swipe moves to the next or
 * previous list.
 */
public class SnapViewPager extends FrameLayout {
    ListView[] listViews;
    int[] positions;
    private PagerAdapter adapter;
    private ViewPager.SimpleOnPageChangeListener pageListener;
    /**
     * This is -1 until a page is shown, so the first setCurrentItem is never skipped as a repeat.
     */
    private int current = -1;
    private float downX;
    private float downY;
    private final int touchSlop;

    public SnapViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    void setAdapter(PagerAdapter adapter) {
        this.adapter = adapter;
    }

    void setOnPageChangeListener(ViewPager.SimpleOnPageChangeListener listener) {
        pageListener = listener;
    }

    public int getCurrentItem() {
        return current;
    }

    public void setCurrentItem(int item) {
        // Requests out of range, such as swiping past the last page, are ignored, as is a request
        // for the page already shown.
        if (item < 0 || item >= listViews.length || item == current) return;
        if (current >= 0) {
            ListView old = listViews[current];
            // The adapter saves the scroll position, which needs a laid-out row.
            if (old.getChildCount() > 0) adapter.destroyItem(this, current, old);
            else removeView(old);
        }
        current = item;
        adapter.instantiateItem(this, item);
        if (pageListener != null) {
            // The page is reported as fully settled, with offset 0, before it is selected, because
            // nothing scrolls.
            pageListener.onPageScrolled(item, 0f);
            pageListener.onPageSelected(item);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float dx = Math.abs(ev.getX() - downX);
            // The gesture is taken only once the finger has moved sideways beyond the slop and
            // more sideways than up or down; taps and vertical scrolls stay with the list.
            return dx > touchSlop && dx > Math.abs(ev.getY() - downY);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            // Swiping left (negative dx) goes to the next page and swiping right to the previous
            // one; a drag within the slop changes nothing.
            float dx = ev.getX() - downX;
            if (dx < -touchSlop) setCurrentItem(current + 1);
            else if (dx > touchSlop) setCurrentItem(current - 1);
        }
        // Every event is claimed, so the rest of the gesture keeps coming here until the finger
        // lifts.
        return true;
    }
}
