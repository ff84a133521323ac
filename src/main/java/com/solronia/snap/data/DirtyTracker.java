/*
 * ContentObserver registered on one or more MediaStore URIs and everything below them. Any change
 * marks it dirty and asks its set to reload albums, and isDirty consumes the mark atomically.
 */
package com.solronia.snap.data;

import android.database.ContentObserver;
import android.net.Uri;

import com.solronia.snap.app.GalleryActivity;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Watches MediaStore tables for a set. It starts dirty, so the set's first getDataVersion loads.
 */
final class DirtyTracker extends ContentObserver {
    private final MediaSet set;
    private final AtomicBoolean dirty = new AtomicBoolean(true);

    DirtyTracker(MediaSet set, Uri uri, GalleryActivity activity) {
        this(set, new Uri[]{uri}, activity);
    }

    DirtyTracker(MediaSet set, Uri[] uris, GalleryActivity activity) {
        // No Handler is passed, so onChange is not posted to a looper.
        super(null);
        this.set = set;
        for (Uri uri : uris) {
            // Passing true also reports changes on URIs below each one, such as single rows.
            activity.getContentResolver().registerContentObserver(uri, true, this);
        }
    }

    @Override
    public void onChange(boolean selfChange) {
        dirty.set(true);
        set.reloadAlbums();
    }

    /**
     * Reads and clears the flag.
     */
    boolean isDirty() {
        // getAndSet hands a single change to one caller only; two concurrent callers cannot both
        // see true.
        return dirty.getAndSet(false);
    }
}
