package com.solronia.snap.common;

import android.app.Activity;

/**
 * Activity set-up that runs before super.onCreate.
 */
public class IoUtils {
    /**
     * Nothing in the tree depends on a set-up step here (HDRActivity sets its own window flags
     * and hides its action bar), so this does nothing.
     */
    public static void prepareActivity(Activity activity) {
    }
}
