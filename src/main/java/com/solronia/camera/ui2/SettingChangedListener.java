/*
 * Receives a preference after a setting row changes its value.
 */
package com.solronia.camera.ui2;

import com.solronia.camera.ListPreference;

public interface SettingChangedListener {
    void onSettingChanged(ListPreference pref);
}
