/*
 * Assertion and integer helpers.
 */
package com.solronia.snap.common;

public final class Utils {
    private Utils() {
    }

    /**
     * Throws AssertionError on false whether or not JVM assertions are enabled.
     */
    public static void assertTrue(boolean condition) {
        if (!condition) {
            throw new AssertionError();
        }
    }

    /**
     * The largest power of two not above n (n > 0): 6 gives 4, 8 gives 8.
     */
    public static int floorPowerOfTwo(int n) {
        // highestOneBit keeps only the top set bit; it returns 0 for 0 and Integer.MIN_VALUE for
        // negative n.
        return Integer.highestOneBit(n);
    }
}
