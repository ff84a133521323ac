/*
 * Turns a ListPreference into a single-choice list. initialize builds one text and image row per
 * entry for PopupImageAdapter, checks the row holding the stored value, and registers the popup
 * for clicks. A click writes that position back into the preference and then reports it.
 * initialize uses titleView and listView, which RevealPopup finds after inflation, so it must be
 * called after that.
 */
package com.solronia.camera.ui2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.solronia.camera.IconListPreference;
import com.solronia.camera.ListPreference;
import com.solronia.snap.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The value list of one setting, with each value's icon where it has one. A tap stores the value
 * and tells the listener.
 */
public class ListPrefSettingPopup extends RevealPopup implements AdapterView.OnItemClickListener {
    private ListPreference preference;
    private ListPreferenceListener listener;

    public ListPrefSettingPopup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initialize(ListPreference pref) {
        preference = pref;
        titleView.setText(pref.title);
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < pref.entries.length; i++) {
            Map<String, Object> row = new HashMap<String, Object>();
            row.put("text", pref.entries[i].toString());
            // Plain ListPreferences and entries whose icon id is 0 both end up without an icon.
            int icon = pref instanceof IconListPreference ? ((IconListPreference) pref).getIconId(i) : 0;
            // Icon resource ids are stored as decimal strings, with an empty string standing for
            // no icon.
            row.put("image", icon == 0 ? "" : Integer.toString(icon));
            rows.add(row);
        }
        // The setting_list view in this popup's layout must be a ListView, or this cast throws.
        ListView list = (ListView) listView;
        list.setAdapter(new PopupImageAdapter(this, getContext(), rows, R.layout.setting_item,
                new String[] { "text", "image" }, new int[] { R.id.text, R.id.image }));
        list.setOnItemClickListener(this);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // A stored value that matches no entry value gives a negative index, and then no row
        // starts checked.
        int index = pref.findIndexOfValue(pref.getValue());
        if (index >= 0) list.setItemChecked(index, true);
    }

    public void setSettingChangedListener(ListPreferenceListener listener) {
        this.listener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position is used as the value index, so the rows must stay in entry order, as built
        // above.
        preference.setValueIndex(position);
        // With no listener set, the value still changes but nothing is told about it.
        if (listener != null) listener.onPreferenceChanged(preference);
    }
}
