/*
 * Models one row of the external images table as a LocalMediaItem. Fields are read by column index
 * in PROJECTION order: from a given cursor, from a fresh query by id, or in updateFromCursor,
 * which reports whether anything changed. Edits go back through the content resolver. rotateImage
 * rewrites the orientation (and the EXIF tag for JPEG), and delete removes sidecar edit files
 * sharing the base name before deleting the row. Thumbnail and raw-data decoding are handed off as
 * jobs built from the stored file path.
 */
package com.solronia.snap.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.MediaColumns;
import android.util.Log;

import com.solronia.snap.app.DetailsHelper;
import com.solronia.snap.app.GalleryActivity;
import com.solronia.snap.common.BitmapUtils;
import com.solronia.snap.common.BuildFlags;
import com.solronia.snap.filtershow.tools.FileUtils;
import com.solronia.snap.filtershow.tools.MediaDeleteCallback;
import com.solronia.snap.filtershow.tools.NameFilter;
import com.solronia.snap.util.ChangeTracker;
import com.solronia.snap.util.DebugUtils;
import com.solronia.snap.util.Job;

import java.io.File;
import java.io.IOException;

public final class LocalImage extends LocalMediaItem {

    public static final MediaPath ITEM_PATH = MediaPath.fromString("/local/image/item");
    /**
     * Column order is fixed: loadFromCursor and updateFromCursor read positions 0 to 13 by index,
     * so any change here must be mirrored in both.
     */
    static final String[] PROJECTION = new String[]{
            ImageColumns._ID, ImageColumns.TITLE, ImageColumns.MIME_TYPE,
            ImageColumns.LATITUDE, ImageColumns.LONGITUDE, ImageColumns.DATE_TAKEN,
            ImageColumns.DATE_ADDED, ImageColumns.DATE_MODIFIED, ImageColumns.DATA,
            ImageColumns.ORIENTATION, ImageColumns.BUCKET_ID, ImageColumns.SIZE,
            "0" /* WIDTH */, "0" /* HEIGHT */
    };

    static {
        // Without media dimension support, columns 12 and 13 select the constant 0, so width and
        // height read as 0.
        if (BuildFlags.HAS_MEDIA_DIMENSIONS) {
            PROJECTION[12] = MediaColumns.WIDTH;
            PROJECTION[13] = MediaColumns.HEIGHT;
        }
    }

    /**
     * Orientation in degrees, as read from the ORIENTATION column.
     */
    public int rotation;
    private DetailsHelper detailsHelper = new DetailsHelper(this);
    private final GalleryActivity activity;

    /**
     * Queries the row by id itself. A null cursor or a missing row throws RuntimeException, and
     * the cursor is closed either way.
     */
    public LocalImage(MediaPath path, GalleryActivity activity, int id) {
        super(path, nextVersion());
        this.activity = activity;
        Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = LocalAlbum.queryById(this.activity.getContentResolver(),
                baseUri, PROJECTION, id);
        if (cursor == null) {
            throw new RuntimeException("cannot get cursor for: " + path);
        }
        try {
            if (!cursor.moveToNext()) {
                throw new RuntimeException("cannot find data for: " + path);
            }
            loadFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }

    /**
     * The cursor must already be positioned on this image's row; it is read but neither moved nor
     * closed.
     */
    public LocalImage(MediaPath path, GalleryActivity activity, Cursor cursor) {
        super(path, nextVersion());
        this.activity = activity;
        loadFromCursor(cursor);

    }

    private void loadFromCursor(Cursor cursor) {
        id = cursor.getInt(0);
        title = cursor.getString(1);
        mimeType = cursor.getString(2);
        latitude = cursor.getDouble(3);
        longitude = cursor.getDouble(4);
        dateTaken = cursor.getLong(5);
        dateAdded = cursor.getLong(6);
        dateModified = cursor.getLong(7);
        filePath = cursor.getString(8);
        rotation = cursor.getInt(9);
        bucketId = cursor.getInt(10);
        size = cursor.getLong(11);
        width = cursor.getInt(12);
        height = cursor.getInt(13);
    }

    @Override
    public void updateDetails(DetailsListener listener) {
        detailsHelper.requestDetails(activity, listener);
    }

    @Override
    public void rotateImage(int degrees) {
        DebugUtils.checkBackgroundThread();
        String filePath = this.filePath;
        Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentValues values = new ContentValues();
        // Normalizes to 0..359: rotation 90 with degrees -180 gives -90 % 360 = -90, then 270. For
        // JPEGs, any result other than 0, 90, 180 or 270 throws AssertionError.
        int rotation = (this.rotation + degrees) % 360;
        if (rotation < 0) rotation += 360;

        // Only JPEGs get the EXIF orientation tag rewritten. An IOException is logged, and the
        // database update still goes ahead.
        if (mimeType.equalsIgnoreCase("image/jpeg")) {
            try {
                ExifInterface exif = new ExifInterface(filePath);
                int value = 0;
                switch(rotation) {
                    case 0: value = ExifInterface.ORIENTATION_NORMAL; break;
                    case 90: value = ExifInterface.ORIENTATION_ROTATE_90; break;
                    case 180: value = ExifInterface.ORIENTATION_ROTATE_180; break;
                    case 270: value = ExifInterface.ORIENTATION_ROTATE_270; break;
                    default: throw new AssertionError("invalid: " + rotation);
                }
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(value));
                exif.saveAttributes();
            } catch (IOException e) {
                Log.w("LocalImage", "cannot set exif data: " + filePath);
            }

            // We need to update the filesize as well
            File f = new File(filePath);
            size = f.length();
            values.put(Images.Media.SIZE, size);
        }

        // Orientation is written for every mime type; size only for JPEG.
        values.put(Images.Media.ORIENTATION, rotation);
        this.activity.getContentResolver().update(
                baseUri, values, "_id=?", new String[]{String.valueOf(id)});
    }

    @Override
    public Job createThumbnailJob(int type) {
        return new LocalImageRequest(this, activity, path, dateModified, type, filePath);
    }

    /**
     * Each field passes through the ChangeTracker, which hands back the new value and records
     * differences. The result is true when any column changed.
     */
    @Override
    protected boolean updateFromCursor(Cursor cursor) {
        ChangeTracker tracker = new ChangeTracker();
        this.id = tracker.updateInt(this.id, cursor.getInt(0));
        this.title = (String) tracker.updateObject(this.title, cursor.getString(1));
        this.mimeType = (String) tracker.updateObject(this.mimeType, cursor.getString(2));
        this.latitude = tracker.update(this.latitude, cursor.getDouble(3));
        this.longitude = tracker.update(this.longitude, cursor.getDouble(4));
        this.dateTaken = tracker.update(this.dateTaken, cursor.getLong(5));
        this.dateAdded = tracker.update(this.dateAdded, cursor.getLong(6));
        this.dateModified = tracker.update(this.dateModified, cursor.getLong(7));
        this.filePath = (String) tracker.updateObject(this.filePath, cursor.getString(8));
        this.rotation = tracker.updateInt(this.rotation, cursor.getInt(9));
        this.bucketId = tracker.updateInt(this.bucketId, cursor.getInt(10));
        this.size = tracker.update(this.size, cursor.getLong(11));
        this.width = tracker.updateInt(this.width, cursor.getInt(12));
        this.height = tracker.updateInt(this.height, cursor.getInt(13));

        return tracker.changed;
    }

    @Override
    public void delete() {
        DebugUtils.checkBackgroundThread();
        Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        ContentResolver contentResolver = activity.getContentResolver();
        //to remove other edited files associated with this file
        String[] path = new String[1];
        MediaDeleteCallback callback = new MediaDeleteCallback(path);
        FileUtils.queryFiles(contentResolver, getContentUri(), new String[]{MediaStore.Images.Media.DATA}, callback);

        if (path[0] != null) {
            File f = new File(path[0]);
            String filename = f.getName();
            // The base name ends at the first dot: IMG_1.jpg becomes IMG_1, and a.b.jpg becomes a.
            int pos = filename.indexOf(".");
            if (pos != -1) {
                filename = filename.substring(0, pos);
            }

            File dirForSideCar = FileUtils.getSidecarDir(f);
            if (dirForSideCar.exists()) {
                //Look for and delete other edited files with this
                //file as the parent
                File[] filesWithSameName =
                        dirForSideCar.listFiles(new NameFilter(filename));

                for (File siblingFile : filesWithSameName) {
                    siblingFile.delete();
                }
            }
        }
        // The database row is removed after the sidecar files, and then the superclass delete
        // runs.
        contentResolver.delete(baseUri, "_id=?", new String[]{String.valueOf(id)});
        super.delete();
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getRotation() {
        return rotation;
    }

    @Override
    public int getWidth() {
        return width;
    }

    /**
     * Orientation is always added. EXIF fields are added only for an exact lowercase image/jpeg
     * mime type, unlike the case-insensitive check in rotateImage.
     */
    @Override
    public MediaDetails getDetails() {
        MediaDetails details = super.getDetails();
        details.addDetail(MediaDetails.INDEX_ORIENTATION, rotation);
        if ("image/jpeg".equals(mimeType)) {
            MediaDetails.extractExifInfo(details, filePath);
        }
        return details;
    }

    @Override
    public Job createRawDataJob() {
        return new LocalImageDataJob(filePath);
    }

    /**
     * Flags are chosen from the mime type: a base value, a different value for types BitmapUtils
     * supports, bit 2 added for JPEG (case-insensitive), and 0x10 when DebugUtils.hasLocation
     * reports coordinates.
     */
    @Override
    public int getSupportedOperations() {
        if (activity.getSelectionManager() != null) {
            getContentUri();
        }
        int operation = 1061;
        if (BitmapUtils.isSupportedImageType(mimeType)) {
            operation = 132717;
        }
        if (mimeType != null && mimeType.toLowerCase().equals("image/jpeg")) {
            operation |= 2;
        }
        return DebugUtils.hasLocation(latitude, longitude) ? operation | 0x10 : operation;
    }

    @Override
    public int getMediaType() {
        return 2;
    }

    /**
     * Appends the id as a path segment; for example, id 42 gives the external images URI followed
     * by /42.
     */
    @Override
    public Uri getContentUri() {
        Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        return baseUri.buildUpon().appendPath(String.valueOf(id)).build();
    }

    @Override
    public String getFilePath() {
        return filePath;
    }
}
