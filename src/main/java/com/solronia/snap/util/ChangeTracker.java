/*
 * Lets a caller copy a batch of fields and learn whether any of them changed. Each field
 * assignment goes through one update call. The flag stays set until the caller clears it.
 */
package com.solronia.snap.util;

/**
 * Each update returns the new value and sets changed when it differs from the old one.
 */
public class ChangeTracker {
    /**
     * Set to true only by the update methods and never reset here; the caller clears it before the
     * next batch.
     */
    public boolean changed;

    public int updateInt(int oldValue, int newValue) {
        if (oldValue != newValue) {
            changed = true;
        }
        return newValue;
    }

    public long update(long oldValue, long newValue) {
        if (oldValue != newValue) {
            changed = true;
        }
        return newValue;
    }

    public double update(double oldValue, double newValue) {
        // Uses primitive comparison, so NaN to NaN counts as a change, while 0.0 to -0.0 does not.
        if (oldValue != newValue) {
            changed = true;
        }
        return newValue;
    }

    public Object updateObject(Object oldValue, Object newValue) {
        // Null to null is unchanged, null to a value is changed, and otherwise equals decides.
        if (oldValue == null ? newValue != null : !oldValue.equals(newValue)) {
            changed = true;
        }
        return newValue;
    }
}
