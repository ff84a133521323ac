/*
 * Adapter for one tab of MoreSettingPopup; it lists the preferences in groups[groupIndex] and
 * picks a row layout for each. A preference becomes a restore row when it is null or a
 * TextPreference, a switch row when its only two entries are the localized on and off strings in
 * either order, and a menu row otherwise. toTypeIndex turns that layout into view type 0, 1 or 2,
 * which also indexes MoreSettingPopup.layoutIds. Enabled state comes from popup.enabled.
 */
package com.solronia.camera.ui2;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.solronia.camera.ListPreference;
import com.solronia.camera.TextPreference;
import com.solronia.snap.R;

final class SettingListAdapter extends ArrayAdapter<ListPreference> {
    final MoreSettingPopup popup;
    String offText;
    String onText;
    LayoutInflater inflater;
    int groupIndex;

    SettingListAdapter(final MoreSettingPopup popup, final int groupIndex) {
        super(popup.getContext(), 0, popup.groups[groupIndex]);
        this.popup = popup;
        this.groupIndex = groupIndex;
        Context context = getContext();
        this.inflater = LayoutInflater.from(context);
        this.onText = context.getString(R.string.setting_on);
        this.offText = context.getString(R.string.setting_off);
    }

    /**
     * Restore maps to 0, menu to 1 and switch to 2, and any other layout counts as a menu;
     * getViewTypeCount returns 3 to cover these types.
     */
    private static int toTypeIndex(final int layout) {
        int index;
        switch (layout) {
            case R.layout.in_line_setting_menu:
                index = 1;
                break;
            case R.layout.in_line_setting_restore:
                index = 0;
                break;
            case R.layout.in_line_setting_switch:
                index = 2;
                break;
            default:
                index = 1;
                break;
        }
        return index;
    }

    private int getLayoutFor(final ListPreference pref) {
        if (pref == null || (pref instanceof TextPreference)) {
            return R.layout.in_line_setting_restore;
        }
        int layout;
        boolean isSwitch = false;
        // Entries of (off, on) match just as (on, off) do, while a third entry or any other text
        // makes the preference a menu row.
        if (pref.entries.length == 2) {
            String firstEntry = pref.entries[0].toString();
            String secondEntry = pref.entries[1].toString();
            isSwitch = firstEntry.equals(this.onText) && secondEntry.equals(this.offText) ||
                    firstEntry.equals(this.offText) && secondEntry.equals(this.onText);
        }

        layout = isSwitch ? R.layout.in_line_setting_switch : R.layout.in_line_setting_menu;
        return layout;
    }

    @Override
    public final int getItemViewType(final int position) {
        ListPreference pref = popup.groups[groupIndex].get(position);
        return toTypeIndex(getLayoutFor(pref));
    }

    @Override
    public final View getView(final int position, final View v, final ViewGroup parent) {
        ListPreference pref = this.popup.groups[groupIndex].get(position);
        int layout = MoreSettingPopup.layoutIds[toTypeIndex(getLayoutFor(pref))];
        // ListView passes back only views of the same type as this position, and the type comes
        // from the same layout choice, so the recycled row has the right class.
        SettingItemView child = (SettingItemView) v;
        if (child == null) {
            child = (SettingItemView) this.inflater.inflate(layout, parent, false);
        }
        child.setPreference(pref);
        child.setSettingChangedListener(popup);
        return child;
    }

    @Override
    public final int getViewTypeCount() {
        return 3;
    }

    @Override
    public final boolean isEnabled(final int position) {
        // Positions outside the popup's enabled array count as enabled.
        return position >= 0 && position < this.popup.enabled[groupIndex].length
                ? this.popup.enabled[groupIndex][position] : true;
    }

    @Override
    public final void unregisterDataSetObserver(final DataSetObserver observer) {
        // A null observer is ignored rather than passed to ArrayAdapter.
        if (observer != null) {
            super.unregisterDataSetObserver(observer);
        }
    }
}
