/*
 * Base for items backed by a MediaStore row. It holds the shared columns as public fields, moves
 * its data version forward only when a cursor refresh changes a field, and builds a MediaDetails
 * from those fields.
 */
package com.solronia.snap.data;

import android.database.Cursor;

import com.solronia.snap.util.DebugUtils;

/**
 * An item read from a MediaStore row; the subclass maps the columns onto these fields.
 */
public abstract class LocalMediaItem extends LocalMediaObject {
    public int id;
    public String title;
    public String mimeType;
    public long size;
    public double latitude;
    public double longitude;
    public long dateTaken;
    public long dateAdded;
    public long dateModified;
    public String filePath;
    public int bucketId;
    public int width;
    public int height;

    protected LocalMediaItem(MediaPath path, long version) {
        super(path, version);
    }

    /**
     * Returns whether any field changed.
     */
    protected abstract boolean updateFromCursor(Cursor cursor);

    /**
     * Applies a new cursor row to the item; an unchanged row keeps the old version.
     */
    void refreshFromCursor(Cursor cursor) {
        if (updateFromCursor(cursor)) {
            // A new number from the shared counter marks the item as newer than any version read
            // before.
            dataVersion = nextVersion();
        }
    }

    @Override
    public MediaDetails getDetails() {
        MediaDetails details = new MediaDetails();
        details.addDetail(MediaDetails.INDEX_TITLE, title);
        details.addDetail(MediaDetails.INDEX_PATH, filePath);
        details.addDetail(MediaDetails.INDEX_DATETIME, dateTaken);
        details.addDetail(MediaDetails.INDEX_SIZE, size);
        details.addDetail(MediaDetails.INDEX_MIMETYPE, mimeType);
        // Width and height are added only when both are non-zero.
        if (width != 0 && height != 0) {
            details.addDetail(MediaDetails.INDEX_WIDTH, width);
            details.addDetail(MediaDetails.INDEX_HEIGHT, height);
        }
        // The location is added only when DebugUtils.hasLocation accepts the pair, stored as one
        // double array.
        if (DebugUtils.hasLocation(latitude, longitude)) {
            details.addDetail(MediaDetails.INDEX_LOCATION, new double[]{latitude, longitude});
        }
        return details;
    }
}
