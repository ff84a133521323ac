/*
 * Receives a preference after its selected option changes.
 */
package com.solronia.camera.ui2;

import com.solronia.camera.ListPreference;

public interface OptionSelectListener {
    public void onPreferenceChanged(ListPreference pref);
}
