/*
 * Builds a real preference group from camera_preferences and a MoreSettingPopup over it with four
 * pages of keys, shown as the activity's content. A listener stores its last callbacks in opened
 * and changed. The tests drive tab clicks, swipes, item clicks and raw touch sequences with their
 * ripples. They check tab selection, the page in the pager, preference values and which callback
 * fired. A fresh activity and popup are built before every test, so the callback fields start out
 * null.
 */
package com.solronia.camera.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;

import android.app.Activity;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.solronia.camera.ListPreference;
import com.solronia.camera.PreferenceGroup;
import com.solronia.camera.PreferenceInflater;
import com.solronia.snap.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MoreSettingPopupTest {
    private Activity activity;
    private PreferenceGroup group;
    private MoreSettingPopup popup;
    /**
     * Set by onValueSelected, which menu rows report.
     */
    private ListPreference opened;
    /**
     * Set by onSettingSelected, which switch rows report.
     */
    private ListPreference changed;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        group = (PreferenceGroup) new PreferenceInflater(activity)
                .inflate(activity.getResources().getXml(R.xml.camera_preferences));
        popup = (MoreSettingPopup) LayoutInflater.from(activity).inflate(R.layout.more_setting_popup, null, false);
        popup.setSettingChangedListener(new MultiSettingListener() {
            @Override
            public void onValueSelected(ListPreference pref, int index) {
                opened = pref;
            }

            @Override
            public void onSettingSelected(ListPreference pref) {
                changed = pref;
            }
        });
        // Page 3 names a key the group lacks; that key is dropped, so groups[3] holds a single
        // preference.
        popup.initialize(group, new String[][] {
                { "pref_camera_timer_key", "pref_camera_grid_key" }, { "pref_video_pause_key" },
                { "pref_camera_hdr_editor_key" }, { "pref_restore_key", "no_such_key" } }, false);
        // Attaching the popup lets the activity find the tab views by id.
        activity.setContentView(popup);
    }

    private View row(int page, int position) {
        ListView list = popup.viewPager.listViews[page];
        // Builds a fresh row from the adapter for a given page and position, without needing
        // layout.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void tabTapShowsItsPage() {
        activity.findViewById(R.id.tab_hdr).performClick();
        assertTrue(activity.findViewById(R.id.tab_hdr).isSelected());
        assertFalse(activity.findViewById(R.id.tab_camera).isSelected());
        // The pager holds only the current page's list, as its single child.
        assertSame(popup.viewPager.listViews[2], popup.viewPager.getChildAt(0));
        assertEquals(1, popup.viewPager.getChildCount());
        assertEquals(1, popup.groups[3].size());
        // A swipe to the left moves on to the next page.
        long t = 0;
        // Down at x 300, move to 200, up at 100: a 200 px drag to the left with rising event
        // times. It moves from tab_hdr on page 2 to page 3 and tab_general.
        int[][] moves = { { MotionEvent.ACTION_DOWN, 300 }, { MotionEvent.ACTION_MOVE, 200 },
                { MotionEvent.ACTION_UP, 100 } };
        for (int[] m : moves) {
            MotionEvent ev = MotionEvent.obtain(0, t++, m[0], m[1], 50, 0);
            popup.viewPager.dispatchTouchEvent(ev);
            ev.recycle();
        }
        assertTrue(activity.findViewById(R.id.tab_general).isSelected());
        assertSame(popup.viewPager.listViews[3], popup.viewPager.getChildAt(0));
    }

    @Test
    public void menuRowOpensListAndSwitchRowToggles() {
        ListView list = popup.viewPager.listViews[0];
        View timer = row(0, 0);
        assertTrue(timer instanceof InLineSettingMenu);
        list.performItemClick(timer, 0, 0);
        // A menu row's item click reports its preference through onValueSelected.
        assertSame(group.findPreference("pref_camera_timer_key"), opened);

        View grid = row(0, 1);
        assertTrue(grid instanceof InLineSettingSwitch);
        list.performItemClick(grid, 1, 1);
        // One click on the switch row sets the grid to on and reports it through
        // onSettingSelected.
        assertEquals("on", group.findPreference("pref_camera_grid_key").getValue());
        assertSame(group.findPreference("pref_camera_grid_key"), changed);
        assertTrue(row(3, 0) instanceof InLineSettingMenu);
    }

    private void touch(View v, int action, float x) {
        // Calls onTouchEvent directly at y 10, bypassing dispatch and interception.
        MotionEvent ev = MotionEvent.obtain(0, 0, action, x, 10, 0);
        v.onTouchEvent(ev);
        ev.recycle();
    }

    @Test
    public void rowTapAfterADragOutsideClicksButACancelledRippleDoesNot() {
        // Lays out the lists so that getChildAt returns real rows.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = popup.viewPager.listViews[0];
        View timer = list.getChildAt(0);
        // A drag that leaves the row and lifts outside clicks nothing.
        touch(timer, MotionEvent.ACTION_DOWN, 10);
        // x -50 is left of the row's bounds, so the lift happens outside the row.
        touch(timer, MotionEvent.ACTION_MOVE, -50);
        touch(timer, MotionEvent.ACTION_UP, -50);
        // 500 ms lets any ripple started by the touch run to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(opened);
        // The next plain tap clicks once its ripple ends.
        touch(timer, MotionEvent.ACTION_DOWN, 10);
        touch(timer, MotionEvent.ACTION_UP, 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertSame(group.findPreference("pref_camera_timer_key"), opened);
        // A ripple cancelled before its end clicks nothing.
        opened = null;
        ValueAnimator ripple = ValueAnimator.ofFloat(0, 1);
        ripple.addListener(new RippleClickListener(new RippleEffect(activity, timer)));
        ripple.start();
        ripple.cancel();
        assertNull(opened);
    }

    @Test
    public void aSecondTapOnASwitchRowAfterItsRippleEndedTogglesItOnce() {
        shadowOf(Looper.getMainLooper()).idle();
        View grid = popup.viewPager.listViews[0].getChildAt(1);
        // Two taps, each followed by 500 ms: the first sets the grid to on and the second to off,
        // so each tap toggles exactly once.
        for (String value : new String[] { "on", "off" }) {
            touch(grid, MotionEvent.ACTION_DOWN, 10);
            touch(grid, MotionEvent.ACTION_UP, 10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(value, group.findPreference("pref_camera_grid_key").getValue());
        }
    }

    @Test
    public void leavingAPageWhoseListHasNoRowsKeepsItsTop() {
        ListView empty = popup.viewPager.listViews[1];
        // With no child rows there is no scroll offset to keep, so positions[1] must stay 0.
        assertEquals(0, empty.getChildCount());
        // A separate adapter over the same pager, used only to call destroyItem for page 1.
        new ListPagerAdapter(popup.viewPager).destroyItem(popup.viewPager, 1, empty);
        assertEquals(0, popup.viewPager.positions[1]);
    }

    @Test
    public void listPopupStoresTappedValue() {
        ListPrefSettingPopup list = (ListPrefSettingPopup) LayoutInflater.from(activity)
                .inflate(R.layout.list_pref_setting_popup, null, false);
        ListPreference timer = group.findPreference("pref_camera_timer_key");
        list.initialize(timer);
        final ListPreference[] told = new ListPreference[1];
        list.setSettingChangedListener(new ListPreferenceListener() {
            @Override
            public void onPreferenceChanged(ListPreference pref) {
                told[0] = pref;
            }
        });
        ListView lv = (ListView) list.listView;
        // The list shows one row per entry of the timer preference.
        assertEquals(timer.entries.length, lv.getAdapter().getCount());
        // Position 2 selects the third entry, whose value is "5", and no view is needed for the
        // click.
        lv.performItemClick(null, 2, 2);
        assertEquals("5", timer.getValue());
        assertSame(timer, told[0]);
    }
}
