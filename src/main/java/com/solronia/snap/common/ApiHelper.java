/*
 * Platform checks, each evaluated once when the class loads.
 */
package com.solronia.snap.common;

import android.os.Build;

/**
 * Platform features the code checks for.
 */
public final class ApiHelper {
    /**
     * True on API level 12 or later, where View.animate is available.
     */
    public static final boolean HAS_VIEW_PROPERTY_ANIMATOR =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;

    private ApiHelper() {
    }
}
