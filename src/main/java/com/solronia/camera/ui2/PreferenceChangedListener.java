/*
 * Receives the preference selected in a settings list.
 */
package com.solronia.camera.ui2;

import com.solronia.camera.ListPreference;

public interface PreferenceChangedListener {
    void onSettingSelected(ListPreference pref);
}
