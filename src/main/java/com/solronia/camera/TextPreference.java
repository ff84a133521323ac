/*
 * Keeps every behaviour of ListPreference and adds only the constructor that layout inflation
 * needs.
 */
package com.solronia.camera;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A preference whose value is free text (or an action row with no value list).
 */
public class TextPreference extends ListPreference {
    public TextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
