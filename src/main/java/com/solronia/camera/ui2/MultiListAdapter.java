/*
 * Adapter listing the popup's preferences. Each row is a switch-style SettingItemView bound to its
 * preference, with the popup as its change listener.
 */
package com.solronia.camera.ui2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.solronia.camera.ListPreference;
import com.solronia.snap.R;

final class MultiListAdapter extends ArrayAdapter<ListPreference> {
    final MultiListPrefSettingPopup popup;

    MultiListAdapter(final MultiListPrefSettingPopup popup) {
        super(popup.getContext(), 0, popup.preferences);
        this.popup = popup;
    }

    @Override
    public final View getView(final int position, final View v, final ViewGroup parent) {
        ListPreference pref = popup.preferences.get(position);
        SettingItemView child;
        // A recycled row is reused as is, and only a missing one is inflated. Both are rebound
        // below so the row shows the preference at this position and reports changes to the popup.
        if (v == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            child = (SettingItemView) inflater.inflate(R.layout.in_line_setting_switch, parent,
                    false);
        } else {
            child = (SettingItemView) v;
        }
        child.setPreference(pref);
        child.setSettingChangedListener(popup);
        return child;
    }
}
