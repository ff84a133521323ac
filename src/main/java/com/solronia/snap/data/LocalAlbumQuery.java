/*
 * Queries MediaStore for album buckets. query walks the image and/or video tables newest first,
 * keeps the first row for each bucket id, and checks for cancellation between the tables.
 * queryBucketName looks up one bucket's name by its id.
 */
package com.solronia.snap.data;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.util.Log;

import com.solronia.snap.util.JobContext;

import java.util.LinkedHashMap;

/**
 * Finds the buckets of the image and/or video tables.
 */
final class LocalAlbumQuery {
    /**
     * The column order matters: addBuckets reads the id at position 0 and the name at position 1.
     */
    private static final String[] PROJECTION = {
            ImageColumns.BUCKET_ID, ImageColumns.BUCKET_DISPLAY_NAME};

    private LocalAlbumQuery() {
    }

    /**
     * type is a mask: 2 reads the images table, 4 the video table. Each bucket appears once,
     * newest images first, then buckets only videos have. Null when cancelled.
     */
    static AlbumEntry[] query(JobContext jc, ContentResolver resolver, int type) {
        // Insertion order is kept, so buckets come out in the order they were first seen.
        LinkedHashMap<Integer, AlbumEntry> buckets = new LinkedHashMap<Integer, AlbumEntry>();
        if ((type & 2) != 0) {
            addBuckets(resolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, buckets);
        }
        // Checked only between the two tables; a table query already running is not interrupted.
        if (jc.isCancelled()) {
            return null;
        }
        if ((type & 4) != 0) {
            addBuckets(resolver, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, buckets);
        }
        // A mask with neither bit 2 nor bit 4 set returns an empty array.
        return buckets.values().toArray(new AlbumEntry[0]);
    }

    private static void addBuckets(ContentResolver resolver, Uri uri,
                                   LinkedHashMap<Integer, AlbumEntry> buckets) {
        // Sorted newest first, so buckets holding newer items are added earlier.
        Cursor cursor = resolver.query(uri, PROJECTION, null, null, "datetaken DESC");
        // ContentResolver.query can return null; that table is then skipped, and any buckets
        // already collected still count.
        if (cursor == null) {
            Log.w("LocalAlbumQuery", "query fail: " + uri);
            return;
        }
        try {
            while (cursor.moveToNext()) {
                int bucketId = cursor.getInt(0);
                // The first name seen for a bucket is kept, and later rows of the same bucket are
                // ignored.
                if (!buckets.containsKey(bucketId)) {
                    buckets.put(bucketId, new AlbumEntry(bucketId, cursor.getString(1)));
                }
            }
        } finally {
            // Closed in finally, so the cursor is released even if reading throws.
            cursor.close();
        }
    }

    /**
     * The bucket's folder name from the images table, else the video table, else "".
     */
    static String queryBucketName(ContentResolver resolver, int bucketId) {
        Uri[] uris = {MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI};
        for (Uri uri : uris) {
            // The bucket id is bound to the placeholder as an argument rather than written into
            // the selection.
            Cursor cursor = resolver.query(uri, new String[]{ImageColumns.BUCKET_DISPLAY_NAME},
                    "bucket_id = ?", new String[]{String.valueOf(bucketId)}, null);
            if (cursor == null) {
                continue;
            }
            try {
                // Only the first matching row's name is used.
                if (cursor.moveToNext()) {
                    return cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }
        // Empty when neither table has a row for the bucket.
        return "";
    }
}
