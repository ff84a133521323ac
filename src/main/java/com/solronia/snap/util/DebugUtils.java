/*
 * Static checks used around MediaStore work: a thread guard and a test for a missing location.
 */
package com.solronia.snap.util;

import android.os.Looper;

public final class DebugUtils {
    private DebugUtils() {
    }

    /**
     * Throws on the main thread: the caller queries or writes MediaStore.
     */
    public static void checkBackgroundThread() {
        // On a thread without a looper, myLooper() is null, which never equals the main looper, so
        // the check passes.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("must not run on the main thread");
        }
    }

    /**
     * MediaStore gives 0,0 for a picture without a location.
     */
    public static boolean hasLocation(double latitude, double longitude) {
        // Only the exact pair 0,0 counts as no location; a point on the equator or the prime
        // meridian still passes.
        return latitude != 0d || longitude != 0d;
    }
}
