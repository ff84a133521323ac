/*
 * Holds one choice out of a list in the shared settings under the base class's key. The
 * constructor reads the title, labels, stored values and a default from the CameraPreference
 * attributes. getValue and setValue go to the store, and filterUnsupported trims both lists to
 * what a camera offers. Labels and values stay index for index, and values are kept as plain
 * strings so equals comparisons work.
 */
package com.solronia.camera;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.solronia.snap.R;
import com.solronia.snap.Styleable;

import java.util.ArrayList;
import java.util.List;

/**
 * A preference holding one value out of a list. The value lives in the shared preferences under
 * key; entries are the labels shown and entryValues the stored values, index for index.
 */
public class ListPreference extends CameraPreferenceBase {
    public String title;
    public CharSequence[] entries;
    public CharSequence[] entryValues;
    /**
     * Empty or one element; getValue uses only the first.
     */
    public CharSequence[] defaultValues;

    public ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, Styleable.CameraPreference, 0, 0);
        title = a.getString(R.styleable.CameraPreference_title);
        // The entries go through setEntries so that null becomes an empty array.
        setEntries(toStrings(a.getTextArray(R.styleable.CameraPreference_entries)));
        entryValues = toStrings(a.getTextArray(R.styleable.CameraPreference_entryValues));
        String def = a.getString(R.styleable.CameraPreference_defaultValue);
        // A missing default becomes an empty array rather than null.
        defaultValues = def == null ? new CharSequence[0] : new CharSequence[] { def };
        a.recycle();
    }

    /** Plain strings, since callers cast entry values to String; null becomes an empty array. */
    private static CharSequence[] toStrings(CharSequence[] values) {
        if (values == null) return new CharSequence[0];
        CharSequence[] result = new CharSequence[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = values[i] == null ? null : values[i].toString();
        }
        return result;
    }

    /**
     * The stored value, else the default, else null (callers seed the device value on null).
     */
    public String getValue() {
        // Example: with nothing stored and a default of "auto" it gives "auto"; with no default
        // and nothing stored it gives null.
        String def = defaultValues != null && defaultValues.length > 0 && defaultValues[0] != null
                ? defaultValues[0].toString() : null;
        return getSharedPreferences().getString(key, def);
    }

    public void setValue(String value) {
        // apply writes to disk in the background, but the next getValue already sees the new
        // value.
        getSharedPreferences().edit().putString(key, value).apply();
    }

    public void setValueIndex(int index) {
        // An index outside entryValues throws.
        setValue(entryValues[index].toString());
    }

    /** -1 when the value is not one of entryValues. */
    public int findIndexOfValue(String value) {
        if (value == null) return -1;
        for (int i = 0; i < entryValues.length; i++) {
            if (value.equals(entryValues[i].toString())) return i;
        }
        return -1;
    }

    public void setEntries(CharSequence[] entries) {
        this.entries = entries == null ? new CharSequence[0] : entries;
    }

    public void setEntryValues(CharSequence[] values) {
        entryValues = toStrings(values);
    }

    /** Keeps, in order, the entries whose value is in supported. */
    public void filterUnsupported(List<String> supported) {
        ArrayList<CharSequence> keptEntries = new ArrayList<CharSequence>();
        ArrayList<CharSequence> keptValues = new ArrayList<CharSequence>();
        for (int i = 0; i < entryValues.length; i++) {
            // Example: values ["640x480", "4000x3000"] with labels ["Small", "Large"] and
            // supported ["4000x3000"] leave ["Large"] and ["4000x3000"].
            if (supported.indexOf(entryValues[i].toString()) >= 0) {
                // When there are fewer labels than values, the value itself becomes the label.
                keptEntries.add(i < entries.length ? entries[i] : entryValues[i]);
                keptValues.add(entryValues[i]);
            }
        }
        setEntries(keptEntries.toArray(new CharSequence[keptEntries.size()]));
        entryValues = keptValues.toArray(new CharSequence[keptValues.size()]);
    }

    /** Entries are kept in step by setEntries, so there is nothing derived to resync. */
    public void refreshEntries() {
    }

    @Override
    public void initPreference() {
    }
}
