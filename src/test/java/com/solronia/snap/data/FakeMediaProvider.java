/*
 * Serves MediaStore image and video URIs from an in-memory database. UriMatcher codes encode both
 * the table (the code modulo 2) and whether the URI names one row (code 2 or higher), which where
 * and args turn into an extra `_id = ?` filter. Every mutation goes through SQLite and then
 * notifies observers of the same URI. The static helpers write a real file and insert its row
 * through a ContentResolver, so inserts pass through insert with its id and bucket assignment.
 */
package com.solronia.snap.data;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The host's MediaStore for tests: the images and video tables in an in-memory SQLite database.
 * Like the platform's, it fills bucket_id and bucket_display_name from _data's folder, honours
 * the "limit" query parameter and notifies observers on every change. Ids never repeat within a
 * run, since DataManager keeps items by id across tests.
 */
public class FakeMediaProvider extends ContentProvider {
    /**
     * Static, so a fresh provider and database for each test still continues the count; insert
     * sets _id from it and overrides any value the caller passed.
     */
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private static final String[] TABLES = {"images", "video"};
    /**
     * Even codes map to images and odd codes to video; codes 2 and 3 are the single-row /# forms,
     * and table, where and args all depend on this numbering.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(MediaStore.AUTHORITY, "external/images/media", 0);
        MATCHER.addURI(MediaStore.AUTHORITY, "external/video/media", 1);
        MATCHER.addURI(MediaStore.AUTHORITY, "external/images/media/#", 2);
        MATCHER.addURI(MediaStore.AUTHORITY, "external/video/media/#", 3);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // create(null) opens a database that lives only in memory and is lost with the provider.
        db = SQLiteDatabase.create(null);
        for (String table : TABLES) {
            // Both tables get the same schema; orientation defaults to 0, so unrotated rows read
            // 0.
            db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, title TEXT, _display_name TEXT,"
                    + " mime_type TEXT, latitude REAL, longitude REAL, datetaken INTEGER,"
                    + " date_added INTEGER, date_modified INTEGER, _data TEXT,"
                    + " orientation INTEGER DEFAULT 0, bucket_id INTEGER,"
                    + " bucket_display_name TEXT, _size INTEGER, width INTEGER, height INTEGER,"
                    + " duration INTEGER)");
        }
        return true;
    }

    /** Adds the item's id to the selection for /# URIs, as a parameter (see args). */
    private String where(Uri uri, String selection) {
        // Codes 0 and 1, and NO_MATCH (-1), pass the selection through unchanged.
        if (MATCHER.match(uri) < 2) {
            return selection;
        }
        // The parentheses keep an OR in the caller's selection inside the id filter: "a=1 OR b=2"
        // becomes "(a=1 OR b=2) AND _id = ?".
        return selection == null ? "_id = ?" : "(" + selection + ") AND _id = ?";
    }

    private String[] args(Uri uri, String[] args) {
        if (MATCHER.match(uri) < 2) {
            return args;
        }
        // The id goes last to match the trailing ?; args {"x"} on .../media/7 becomes {"x","7"}.
        String[] all = args == null ? new String[1] : Arrays.copyOf(args, args.length + 1);
        all[all.length - 1] = String.valueOf(ContentUris.parseId(uri));
        return all;
    }

    private String table(Uri uri) {
        int match = MATCHER.match(uri);
        if (match < 0) {
            throw new IllegalArgumentException(uri.toString());
        }
        // Code 3, a single video row, gives 3 % 2 = 1, which selects video.
        return TABLES[match % 2];
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                        String sortOrder) {
        // The limit query parameter becomes the SQL LIMIT; when it is absent, getQueryParameter
        // returns null and the query has no limit.
        return db.query(table(uri), projection, where(uri, selection), args(uri, args), null, null,
                sortOrder, uri.getQueryParameter("limit"));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        File file = new File(values.getAsString("_data"));
        values.put("_id", NEXT_ID.getAndIncrement());
        // bucket_id is the hash of the lowercased parent path, the same formula the tests use to
        // build album ids, so both sides agree.
        values.put("bucket_id", file.getParent().toLowerCase().hashCode());
        values.put("bucket_display_name", file.getParentFile().getName());
        long id = db.insert(table(uri), null, values);
        notify(uri);
        // The returned URI ends with the new row id, which is the NEXT_ID value assigned above.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        int rows = db.update(table(uri), values, where(uri, selection), args(uri, args));
        notify(uri);
        return rows;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        int rows = db.delete(table(uri), where(uri, selection), args(uri, args));
        notify(uri);
        return rows;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private void notify(Uri uri) {
        // Observers of this exact URI, and of its parents per the resolver's usual matching, are
        // told about every change.
        getContext().getContentResolver().notifyChange(uri, null);
    }

    /**
     * Writes a solid w x h JPEG to file and adds its images row; returns the row id.
     */
    static int addPicture(ContentResolver resolver, File file, long dateTaken, int w, int h,
                          int color) throws IOException {
        // The folder is created first, so a test can fill a new album folder.
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Encoded at quality 90; the file is closed before the row is added, so _size reads
            // its full length.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return addRow(resolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, file, dateTaken,
                "image/jpeg", w, h);
    }

    static int addRow(ContentResolver resolver, Uri table, File file, long dateTaken,
                      String mimeType, int w, int h) {
        ContentValues values = new ContentValues();
        String name = file.getName();
        // The title is the name up to the first dot: "IMG_1.v2.jpg" gives "IMG_1".
        values.put("title", name.substring(0, name.indexOf('.')));
        values.put("mime_type", mimeType);
        values.put("datetaken", dateTaken);
        // datetaken is in milliseconds, while date_added and date_modified are in seconds.
        values.put("date_added", dateTaken / 1000);
        values.put("date_modified", dateTaken / 1000);
        values.put("_data", file.getPath());
        // File.length() returns 0 for a missing file, so a row added without a file has size 0.
        values.put("_size", file.length());
        values.put("width", w);
        values.put("height", h);
        // Returns the id parsed from the URI that insert returned.
        return (int) ContentUris.parseId(resolver.insert(table, values));
    }
}
