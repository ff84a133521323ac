/*
 * Base for camera preferences: the constructor reads the key from the first attribute of the
 * CameraPreference styleable. getSharedPreferences fetches the store from ModuleSettings on first
 * use and caches it. Subclasses supply initPreference.
 */
package com.solronia.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.solronia.snap.Styleable;

public abstract class CameraPreferenceBase {
    public final String key;

    private final Context mContext;

    private SharedPreferences sharedPreferences;

    public CameraPreferenceBase(Context context, AttributeSet attr) {
        mContext = context;
        TypedArray a = context.obtainStyledAttributes(attr,
                Styleable.CameraPreference, 0, 0);
        // Index 0 of the styleable is the key; it is null when the attribute is absent.
        key = a.getString(0);
        a.recycle();
    }

    public final SharedPreferences getSharedPreferences() {
        if (sharedPreferences == null) {
            sharedPreferences = ModuleSettings.getSharedPreferences(mContext);
        }
        return sharedPreferences;
    }

    public abstract void initPreference();
}
