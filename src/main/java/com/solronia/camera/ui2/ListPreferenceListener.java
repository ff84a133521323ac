/*
 * One-method callback interface that passes a ListPreference to its implementer.
 */
package com.solronia.camera.ui2;

import com.solronia.camera.ListPreference;

public interface ListPreferenceListener {
    void onPreferenceChanged(ListPreference pref);
}
