/*
 * Writes the row's first column into slot 0 of an array the caller owns, so the caller reads the
 * path after queryFiles returns; the array needs at least one slot.
 */
package com.solronia.snap.filtershow.tools;

import android.database.Cursor;

/**
 * Keeps the first column (the file path) of the row FileUtils.queryFiles finds.
 */
public class MediaDeleteCallback {
    private final String[] path;

    public MediaDeleteCallback(String[] path) {
        this.path = path;
    }

    public void onCursorResult(Cursor cursor) {
        path[0] = cursor.getString(0);
    }
}
