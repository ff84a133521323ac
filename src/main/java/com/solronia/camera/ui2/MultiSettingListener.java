/*
 * Receives a preference's chosen value index, or the chosen preference itself.
 */
package com.solronia.camera.ui2;

import com.solronia.camera.ListPreference;

public interface MultiSettingListener {
    public void onValueSelected(ListPreference pref, int index);

    public void onSettingSelected(ListPreference pref);
}
