/*
 * Closes a stream or similar resource and only logs a failure; a null argument is ignored.
 */
package com.solronia.snap.util;

import android.util.Log;

import java.io.Closeable;
import java.io.IOException;

public class IoUtils {
    private static final String TAG = "IoUtils";

    public static void closeSilently(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            Log.w(TAG, "close fail", e);
        }
    }
}
