/*
 * A video row from MediaStore. The constructor and updateFromCursor copy the PROJECTION columns
 * into fields by position, tracking through ChangeTracker whether anything differed. delete
 * removes the row, and createThumbnailJob asks the platform for a video-frame thumbnail that
 * ImageRequest then fits to the target size. The content URI is the video table URI plus the id.
 */
package com.solronia.snap.data;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Video.VideoColumns;

import com.solronia.snap.app.GalleryActivity;
import com.solronia.snap.util.ChangeTracker;
import com.solronia.snap.util.DebugUtils;
import com.solronia.snap.util.Job;
import com.solronia.snap.util.JobContext;

/**
 * A MediaStore video row, read by column position from PROJECTION.
 */
public final class LocalVideo extends LocalMediaItem {
    public static final MediaPath ITEM_PATH = MediaPath.fromString("/local/video/item");
    /**
     * updateFromCursor reads these columns by position, so reordering or inserting a column means
     * updating every index there.
     */
    static final String[] PROJECTION = new String[]{
            VideoColumns._ID, VideoColumns.TITLE, VideoColumns.MIME_TYPE,
            VideoColumns.LATITUDE, VideoColumns.LONGITUDE, VideoColumns.DATE_TAKEN,
            VideoColumns.DATE_ADDED, VideoColumns.DATE_MODIFIED, VideoColumns.DATA,
            VideoColumns.DURATION, VideoColumns.BUCKET_ID, VideoColumns.SIZE,
            VideoColumns.WIDTH, VideoColumns.HEIGHT
    };

    public long duration;
    private final GalleryActivity activity;

    LocalVideo(MediaPath path, GalleryActivity activity, Cursor cursor) {
        // A new version comes from the shared counter before any field is filled.
        super(path, nextVersion());
        this.activity = activity;
        // The change result is ignored here because every field starts from its default.
        updateFromCursor(cursor);
    }

    @Override
    protected boolean updateFromCursor(Cursor cursor) {
        // The tracker's changed flag, returned at the end, is what refreshFromCursor uses to
        // decide on a new version.
        ChangeTracker tracker = new ChangeTracker();
        id = tracker.updateInt(id, cursor.getInt(0));
        title = (String) tracker.updateObject(title, cursor.getString(1));
        mimeType = (String) tracker.updateObject(mimeType, cursor.getString(2));
        latitude = tracker.update(latitude, cursor.getDouble(3));
        longitude = tracker.update(longitude, cursor.getDouble(4));
        dateTaken = tracker.update(dateTaken, cursor.getLong(5));
        dateAdded = tracker.update(dateAdded, cursor.getLong(6));
        dateModified = tracker.update(dateModified, cursor.getLong(7));
        filePath = (String) tracker.updateObject(filePath, cursor.getString(8));
        duration = tracker.update(duration, cursor.getLong(9));
        bucketId = tracker.updateInt(bucketId, cursor.getInt(10));
        size = tracker.update(size, cursor.getLong(11));
        width = tracker.updateInt(width, cursor.getInt(12));
        height = tracker.updateInt(height, cursor.getInt(13));
        return tracker.changed;
    }

    /**
     * Must run off the main thread.
     */
    @Override
    public void delete() {
        // Checked before the ContentResolver call, which does provider and disk work.
        DebugUtils.checkBackgroundThread();
        // Deletes by _id, passing the id as a bound selection argument.
        activity.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                "_id=?", new String[]{String.valueOf(id)});
        super.delete();
    }

    @Override
    public Job createThumbnailJob(int type) {
        // The type chooses both the target size (640 or 200) and the platform thumbnail kind
        // below.
        return new ImageRequest(activity, path, dateModified, type, getTargetSize(type)) {
            @Override
            public Bitmap decodeThumbnail(JobContext jc, int type) {
                // Type 2 asks for the small MICRO_KIND frame and any other type for MINI_KIND.
                // createVideoThumbnail returns null when no frame can be read, and run turns that
                // into a null result.
                return ThumbnailUtils.createVideoThumbnail(filePath, type == 2
                        ? MediaStore.Images.Thumbnails.MICRO_KIND
                        : MediaStore.Images.Thumbnails.MINI_KIND);
            }
        };
    }

    @Override
    public int getMediaType() {
        return 4;
    }

    @Override
    public Uri getContentUri() {
        // Example: id 42 gives the video table URI with /42 appended.
        return MediaStore.Video.Media.EXTERNAL_CONTENT_URI.buildUpon()
                .appendPath(String.valueOf(id)).build();
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getRotation() {
        // Always reports 0; PROJECTION reads no orientation column for videos.
        return 0;
    }

    @Override
    public String getFilePath() {
        return filePath;
    }
}
