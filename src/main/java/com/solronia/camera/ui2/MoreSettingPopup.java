/*
 * Builds a tabbed settings panel. initialize looks up each page's keys in the preference group,
 * gives every page its own ListView with a SettingListAdapter, and hands the lists to
 * SnapViewPager. Page changes and tab clicks then keep the highlighted tab in step with the page.
 * A row click either flips a switch row in place or passes the preference to the
 * MultiSettingListener. initialize must run after inflation and before the pager is used.
 */
package com.solronia.camera.ui2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.solronia.camera.ListPreference;
import com.solronia.camera.PreferenceGroup;
import com.solronia.snap.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The more-settings popup: four tabs (camera, video, HDR, general), each a list of setting rows.
 * A switch row changes its value in place; any other row asks the listener to open it.
 */
public class MoreSettingPopup extends RevealPopup implements SettingChangedListener,
        AdapterView.OnItemClickListener {
    /**
     * These are the row layouts for the restore, menu and switch kinds, in that order.
     */
    static int[] layoutIds = { R.layout.in_line_setting_restore, R.layout.in_line_setting_menu,
            R.layout.in_line_setting_switch };
    /**
     * The tab order matches the page order given to initialize, because setTab highlights
     * tabs[page] for page.
     */
    private static final int[] TAB_IDS = { R.id.tab_camera, R.id.tab_video, R.id.tab_hdr,
            R.id.tab_general };

    /**
     * Each page holds the preferences found for it, in key order. enabled holds one flag per row,
     * and all flags start true.
     */
    List<ListPreference>[] groups;
    boolean[][] enabled;
    View indicator;
    SnapViewPager viewPager;
    private View[] tabs;
    private MultiSettingListener listener;

    public MoreSettingPopup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        indicator = findViewById(R.id.tab_indicator);
        viewPager = (SnapViewPager) findViewById(R.id.setting_pager);
        tabs = new View[TAB_IDS.length];
        for (int i = 0; i < tabs.length; i++) {
            tabs[i] = findViewById(TAB_IDS[i]);
            // Each tab listener keeps its own index, so a click can name its page.
            tabs[i].setOnClickListener(new TabClickListener(this, i));
        }
    }

    public void setSettingChangedListener(MultiSettingListener listener) {
        this.listener = listener;
    }

    /**
     * One page per key list; keys missing from the group are left out. Every preference of the
     * group is offered, so showAdvanced has nothing more to show.
     */
    @SuppressWarnings("unchecked")
    public void initialize(PreferenceGroup group, String[][] pages, boolean showAdvanced) {
        // Java cannot create a generic array directly, hence the raw List array and the suppressed
        // warning.
        groups = new List[pages.length];
        enabled = new boolean[pages.length][];
        ListView[] lists = new ListView[pages.length];
        for (int i = 0; i < pages.length; i++) {
            groups[i] = new ArrayList<ListPreference>();
            for (String key : pages[i]) {
                ListPreference pref = group.findPreference(key);
                // A key missing from the group is skipped, so a page can end up with fewer rows,
                // or none.
                if (pref != null) groups[i].add(pref);
            }
            enabled[i] = new boolean[groups[i].size()];
            java.util.Arrays.fill(enabled[i], true);
            lists[i] = new ListView(getContext());
            lists[i].setAdapter(new SettingListAdapter(this, i));
            lists[i].setOnItemClickListener(this);
        }
        viewPager.listViews = lists;
        // There is one saved position per page, and all start at zero.
        viewPager.positions = new int[pages.length];
        viewPager.setAdapter(new ListPagerAdapter(viewPager));
        viewPager.setOnPageChangeListener(new TabPageChangeListener(this));
        // The pager starts at -1, so this always shows page 0, unless there are no pages; in that
        // case the pager ignores the call.
        setCurrentItem(0);
    }

    public void setCurrentItem(int page) {
        viewPager.setCurrentItem(page);
        // The tab follows the argument even when the pager ignored the request. An out-of-range
        // page leaves no tab highlighted.
        setTab(page);
    }

    void setTab(int page) {
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setSelected(i == page);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter's items are the ListPreferences themselves, so the clicked row's preference
        // comes back by position.
        ListPreference pref = (ListPreference) parent.getItemAtPosition(position);
        // A switch row flips in place and never calls onValueSelected. Every other row asks the
        // listener to open it, with 0 as the second argument.
        if (view instanceof InLineSettingSwitch) {
            ((InLineSettingSwitch) view).toggle();
        } else if (listener != null) {
            listener.onValueSelected(pref, 0);
        }
    }

    @Override
    public void onSettingChanged(ListPreference pref) {
        if (listener != null) listener.onSettingSelected(pref);
    }

    @Override
    public void refreshChildren() {
        // Unlike RevealPopup's version, this notifies every page's adapter, including pages not on
        // screen. It needs initialize to have run first.
        for (ListView list : viewPager.listViews) {
            ((ArrayAdapter<?>) list.getAdapter()).notifyDataSetChanged();
        }
    }
}
