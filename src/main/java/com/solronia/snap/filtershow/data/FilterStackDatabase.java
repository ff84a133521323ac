/*
 * Opens the filter-stack SQLite database through SQLiteOpenHelper, which calls onCreate the first
 * time and onUpgrade when DATABASE_VERSION rises above the stored version.
 */
package com.solronia.snap.filtershow.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Saved filter stacks: a name (stack_id) and the serialized stack (stack).
 */
public class FilterStackDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "filterstacks.db";
    private static final int DATABASE_VERSION = 1;

    public FilterStackDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id INTEGER PRIMARY KEY aliases SQLite's rowid.
        db.execSQL("CREATE TABLE filterstack (_id INTEGER PRIMARY KEY, stack_id TEXT, stack BLOB)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade discards every saved stack instead of migrating the rows.
        db.execSQL("DROP TABLE IF EXISTS filterstack");
        onCreate(db);
    }
}
