/*
 * Shows a titled popup list of list preferences picked from a preference group, one row per
 * preference through MultiListAdapter, and passes each changed setting on to a
 * PreferenceChangedListener.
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

import java.util.ArrayList;

public class MultiListPrefSettingPopup extends RevealPopup implements
        AdapterView.OnItemClickListener, SettingChangedListener {
   private PreferenceChangedListener listener;
   PreferenceGroup prefGroup;
   ArrayList<ListPreference> preferences;
   ArrayAdapter adapter;

   public MultiListPrefSettingPopup(Context context, AttributeSet attrs) {
      super(context, attrs);
      preferences = new ArrayList();
   }

   /**
    * Keeps a key only when both it and the key at the same index in enabledPrefs exist in the
    * group, so enabledPrefs needs at least prefs.length entries; matches are appended without
    * clearing, so a second call adds duplicates.
    */
   public final void setupPreferences(PreferenceGroup pref, String[] prefs, String[] enabledPrefs) {
      prefGroup = pref;

      for(int i = 0; i < prefs.length; ++i) {
         ListPreference prefForKey = prefGroup.findPreference(prefs[i]);
         if(prefForKey != null && prefGroup.findPreference(enabledPrefs[i]) != null) {
            preferences.add(prefForKey);
         }
      }
      adapter = new MultiListAdapter(this);
      ((ListView)listView).setAdapter(adapter);
      ((ListView)listView).setOnItemClickListener(this);
      ((ListView) this.listView).setSelector(android.R.color.transparent);
   }

   @Override
   public final void onSettingChanged(ListPreference pref) {
      // Expects setListener to have been called first.
      this.listener.onSettingSelected(pref);
   }

   @Override
   public final void refreshChildren() {
      int count = listView.getChildCount();

      // Walks only the child views on screen, pairing child i with preferences entry i, then has
      // the adapter rebind its rows.
      for(int i = 0; i < count; ++i) {
          ListPreference childPref = preferences.get(i);
          if(childPref != null) {
              ((SettingItemView) listView.getChildAt(i)).refreshIndex();
          }
      }

      adapter.notifyDataSetChanged();
   }

  /**
   * A tap anywhere on a row flips its switch, so every row view must be an InLineSettingSwitch.
   */
  @Override
  public void onItemClick(AdapterView parent, final View view, final int position, long id) {
     preferences.get(position);
     ((InLineSettingSwitch)view).toggle();
  }

  public void setListener(PreferenceChangedListener listener) {
     this.listener = listener;
  }

  public void setTitle(int resid) {
     this.titleView.setText(resid);
  }
}
