/*
 * Adds icons to the list preference. The constructor resolves an optional icons array attribute
 * into resource ids, and getIconId hands them out by entry index unless the entries were rebuilt
 * at run time.
 */
package com.solronia.camera;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.solronia.snap.R;
import com.solronia.snap.Styleable;

/**
 * A list preference with one icon per entry, shown on the ring menu and in the list popup.
 */
public class IconListPreference extends ListPreference {
    /** Set when the entries were built at run time, so the XML icons no longer line up. */
    public boolean dynamicEntries;
    /**
     * Holds one resource id per XML entry, or null when the icons attribute is missing.
     */
    private int[] iconIds;

    public IconListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, Styleable.CameraPreference, 0, 0);
        int iconsRes = a.getResourceId(R.styleable.CameraPreference_icons, 0);
        a.recycle();
        if (iconsRes != 0) {
            TypedArray icons = context.getResources().obtainTypedArray(iconsRes);
            iconIds = new int[icons.length()];
            for (int i = 0; i < iconIds.length; i++) {
                // An item that is not a resource gives 0, the same as no icon.
                iconIds[i] = icons.getResourceId(i, 0);
            }
            icons.recycle();
        }
    }

    /** The icon of the entry at index, or 0 when there is none. */
    public int getIconId(int index) {
        // Example: with three icons, index 3 gives 0, and so does any index once dynamicEntries is
        // set.
        if (dynamicEntries || iconIds == null || index < 0 || index >= iconIds.length) return 0;
        return iconIds[index];
    }
}
