/*
 * Base for anything held by a path: the constructor records the path and starting version and
 * registers the new object, and subclasses override the defaults for operations, deletion and
 * content URI.
 */
package com.solronia.snap.data;

import android.net.Uri;

/**
 * An album, album set or item, known by its path; dataVersion moves whenever its content changes.
 */
public abstract class MediaObject {
    private static long versionSerial = 0;

    protected final MediaPath path;
    protected long dataVersion;

    /**
     * Registers the object, so DataManager.get(path) finds it from now on.
     */
    protected MediaObject(MediaPath path, long version) {
        this.path = path;
        this.dataVersion = version;
        DataManager.put(path, this);
    }

    /**
     * Shared by all objects and synchronized, so concurrent callers get distinct, increasing
     * values; the first call returns 1.
     */
    public static synchronized long nextVersion() {
        return ++versionSerial;
    }

    public MediaPath getPath() {
        return path;
    }

    public long getDataVersion() {
        return dataVersion;
    }

    public int getSupportedOperations() {
        return 0;
    }

    public void delete() {
    }

    public Uri getContentUri() {
        return null;
    }
}
