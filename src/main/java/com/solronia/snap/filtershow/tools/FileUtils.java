/*
 * Helpers for media files: queryFiles passes the first matching row of a content query to a
 * MediaDeleteCallback, and getSidecarDir names the edits folder beside a file.
 */
package com.solronia.snap.filtershow.tools;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;

public final class FileUtils {
    private FileUtils() {
    }

    /**
     * Hands the first row of the query to the callback; nothing when there is none.
     */
    public static void queryFiles(ContentResolver resolver, Uri uri, String[] projection,
                                  MediaDeleteCallback callback) {
        Cursor cursor = resolver.query(uri, projection, null, null, null);
        if (cursor == null) {
            return;
        }
        try {
            if (cursor.moveToNext()) {
                callback.onCursorResult(cursor);
            }
        } finally {
            // Closed in finally, so the cursor is released even when the callback throws.
            cursor.close();
        }
    }

    /**
     * The hidden folder beside a picture that holds its edited variants.
     */
    public static File getSidecarDir(File file) {
        // "/sdcard/DCIM/a.jpg" gives "/sdcard/DCIM/.edits"; the folder is only named here, not
        // created.
        return new File(file.getParentFile(), ".edits");
    }
}
