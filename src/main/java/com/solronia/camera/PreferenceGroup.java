/*
 * Map-backed container the inflater fills through addChild; a lookup by key returns the stored
 * preference.
 */
package com.solronia.camera;

import android.content.Context;
import android.util.AttributeSet;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The root of camera_preferences.xml: every preference by key, in XML order.
 */
public class PreferenceGroup extends CameraPreferenceBase {
    /**
     * Public and mutable; a duplicate key replaces the earlier preference but keeps its original
     * position in the iteration order.
     */
    public final Map<String, ListPreference> preferenceMap = new LinkedHashMap<String, ListPreference>();

    public PreferenceGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addChild(ListPreference pref) {
        preferenceMap.put(pref.key, pref);
    }

    /** Null when the key is absent or was removed. */
    public ListPreference findPreference(String key) {
        return preferenceMap.get(key);
    }

    @Override
    public void initPreference() {
    }
}
