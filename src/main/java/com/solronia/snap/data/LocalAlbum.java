/*
 * Presents one media-store bucket of either images or videos as a leaf MediaSet. The constructor
 * fixes the content URI, projection and child item path by isImage, and every query filters on the
 * bucket id through the same selection. getMediaItem pages through rows and turns each into a
 * LocalImage or LocalVideo, reusing any object DataManager already holds for that path under
 * DataManager.LOCK. The row count is cached until getDataVersion sees the DirtyTracker report a
 * change, which issues a new version and clears the cache so the next getMediaItemCount queries
 * again.
 */
package com.solronia.snap.data;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.solronia.snap.R;
import com.solronia.snap.app.GalleryActivity;
import com.solronia.snap.common.Utils;
import com.solronia.snap.util.BucketIds;
import com.solronia.snap.util.DebugUtils;

import java.util.ArrayList;

public final class LocalAlbum extends MediaSet {
    private static final String[] COUNT_PROJECTION = {"count(*)"};
    private final GalleryActivity activity;
    private final int bucketId;
    /**
     * Cached row count; -1 means unknown and makes getMediaItemCount query the provider.
     * getDataVersion resets it to -1 when the tracker is dirty.
     */
    private int cachedCount = -1;
    private final String mName;
    private final MediaPath itemPath;
    private final DirtyTracker dirtyTracker;
    private String sortOrder;
    private final boolean isImage;
    private final Uri baseUri;
    private final String bucketSelection;
    private final String[] projection;
    private final ContentResolver resolver;

    /**
     * Looks up the bucket's display name through the resolver before delegating, so this
     * constructor runs a query on the calling thread.
     */
    public LocalAlbum(MediaPath path, GalleryActivity app, int bucketId, boolean isImage) {
        this(path, app, bucketId, isImage,
                LocalAlbumQuery.queryBucketName(app.getContentResolver(), bucketId));
    }

    public LocalAlbum(MediaPath path, GalleryActivity activity,
                      int bucketId, boolean isImage, String name) {
        super(path, nextVersion());
        this.activity = activity;
        this.resolver = activity.getContentResolver();
        this.bucketId = bucketId;
        this.mName = getBucketName(activity.getResources(), bucketId, name);
        this.isImage = isImage;

        Uri baseUri;
        String[] projection;
        MediaPath itemPath;
        // Both branches use the same selection and sort order (newest taken first, ties broken by
        // title, then id). Only the URI, projection and item path differ.
        if (isImage) {
            bucketSelection = "bucket_id = ?";
            sortOrder = "datetaken DESC, title DESC,_id DESC";
            baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            projection = LocalImage.PROJECTION;
            itemPath = LocalImage.ITEM_PATH;

        } else {
            bucketSelection = "bucket_id = ?";
            sortOrder = "datetaken DESC, title DESC,_id DESC";
            baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            projection = LocalVideo.PROJECTION;
            itemPath = LocalVideo.ITEM_PATH;
        }
        this.baseUri = baseUri;
        this.projection = projection;
        this.itemPath = itemPath;

        dirtyTracker = new DirtyTracker(this, baseUri, activity);
    }

    /**
     * Returns whatever the resolver gives for the row with this _id, which may be null or empty.
     * The caller owns the cursor and must close it.
     */
    public static Cursor queryById(
            ContentResolver resolver, Uri uri, String[] projection, int id) {
        String selection = "_id=?";
        String[] selectionArgs = new String[]{String.valueOf(id)};
        return resolver.query(uri, projection, selection, selectionArgs, null);
    }

    /**
     * Holding DataManager.LOCK across lookup and creation keeps two threads from building two
     * objects for one path. An existing object is refreshed from the current row instead of being
     * replaced. The cursor must sit on the row for path.
     */
    private static LocalMediaObject getOrCreateItem(
            MediaPath path, Cursor cursor, GalleryActivity activity, boolean isImage) {
        synchronized (DataManager.LOCK) {
            LocalMediaItem item = (LocalMediaItem) DataManager.get(path);
            if (item == null) {
                if (isImage) {
                    item = new LocalImage(path, activity, cursor);
                } else {
                    item = new LocalVideo(path, activity, cursor);
                }
            } else {
                item.refreshFromCursor(cursor);
            }
            return item;
        }
    }

    /**
     * Buckets matching one of the listed BucketIds constants get a localized resource string.
     * Every other bucket returns name unchanged.
     */
    public static String getBucketName(Resources r, int bucketId, String name) {
        if (bucketId == BucketIds.CAMERA) {
            return r.getString(R.string.folder_camera);
        }
        if (bucketId == BucketIds.DOWNLOAD) {
            return r.getString(R.string.folder_download);
        }
        if (bucketId == BucketIds.IMPORTED) {
            return r.getString(R.string.folder_imported);
        }
        if (bucketId == BucketIds.SCREENSHOT) {
            return r.getString(R.string.folder_screenshot);
        }
        if (bucketId == BucketIds.EDITED_ONLINE_PHOTOS) {
            return r.getString(R.string.folder_edited_online_photos);
        }
        return name;
    }

    /**
     * Expects ids sorted ascending: the first and last entries bound one BETWEEN query ordered by
     * _id, and the loop then walks cursor rows and ids together like a merge. The result array
     * matches ids in length and position.
     */
    public static LocalMediaObject[] queryItemsByIds(
            GalleryActivity activity, boolean isImage, ArrayList<Integer> ids) {
        LocalMediaObject[] items = new LocalMediaObject[ids.size()];
        // Empty input returns the empty array without touching the resolver.
        if (ids.isEmpty()) {
            return items;
        }

        int min = ids.get(0);
        int max = ids.get(ids.size() - 1);

        Uri uri;
        String condition;
        MediaPath itemPath;
        String[] projection;

        if (isImage) {
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            itemPath = LocalImage.ITEM_PATH;
            projection = LocalImage.PROJECTION;

        } else {
            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            itemPath = LocalVideo.ITEM_PATH;
            projection = LocalVideo.PROJECTION;
        }
        condition = "_id BETWEEN ? AND ?";
        ContentResolver resolver = activity.getContentResolver();
        activity.getDataManager();
        int index = 0;
        Cursor cursor = resolver.query(
                uri, projection, condition, new String[]{String.valueOf(min), String.valueOf(max)},
                "_id");

        if (cursor == null) {
            Log.w("LocalAlbum", "query fail" + uri);
            return items;
        }

        try {
            // Example: ids [3, 5, 9] and rows 3, 4, 5, 7, 9. Row 3 fills slot 0. Row 4 is skipped
            // because ids[1]=5 is larger. Row 5 fills slot 1 and row 7 is skipped. Row 9 fills
            // slot 2 and the loop ends.
            while (index < ids.size() && cursor.moveToNext()) {
                int id = cursor.getInt(0);

                if (ids.get(index) > id) {
                    continue;
                }

                // Advances past requested ids smaller than the current row. Running off the end
                // returns early, and the finally block still closes the cursor.
                while (ids.get(index) < id) {
                    ++index;
                    if (index >= ids.size()) {
                        return items;
                    }
                }

                MediaPath childPath = itemPath.getChild(id);
                items[index] = getOrCreateItem(childPath, cursor, activity, isImage);
                ++index;
            }
        } finally {
            cursor.close();
        }
        return items;
    }

    /**
     * The limit parameter is passed as "start,count"; for example, start 40 and count 20 give
     * limit=40,20, so the provider returns at most count rows from offset start in sort order.
     * Must run off the main thread, and a null cursor yields an empty list.
     */
    @Override
    public ArrayList<LocalMediaObject> getMediaItem(int start, int count) {
        activity.getDataManager();
        Uri uri = baseUri.buildUpon()
                .appendQueryParameter("limit", start + "," + count).build();
        ArrayList<LocalMediaObject> list = new ArrayList<LocalMediaObject>();
        DebugUtils.checkBackgroundThread();
        Cursor cursor = resolver.query(uri, projection, bucketSelection,
                new String[]{String.valueOf(bucketId)}, sortOrder);
        if (cursor == null) {
            Log.w("LocalAlbum", "query fail: " + uri);
            return list;
        }
        try {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(0);  // _id must be in the first column
                MediaPath childPath = itemPath.getChild(id);
                LocalMediaObject item = getOrCreateItem(childPath, cursor, activity, isImage);
                list.add(item);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Removes every row of this bucket from the image table or the video table, matching isImage,
     * and must run off the main thread.
     */
    @Override
    public void delete() {
        DebugUtils.checkBackgroundThread();
        this.resolver.delete(baseUri, bucketSelection, new String[]{String.valueOf(bucketId)});
    }

    @Override
    public String getName() {
        return mName;
    }

    /**
     * Polls the tracker on each call. A change yields a fresh version and discards the cached
     * count, so callers comparing versions see the album as changed.
     */
    @Override
    public long getDataVersion() {
        if (dirtyTracker.isDirty()) {
            dataVersion = nextVersion();
            cachedCount = -1;
        }
        return dataVersion;
    }

    @Override
    public int getSupportedOperations() {
        return 263173;
    }

    /**
     * Builds the base URI for this album's media kind with a bucketId query parameter; for
     * example, bucket 7 yields the base URI plus ?bucketId=7.
     */
    @Override
    public Uri getContentUri() {
        Uri baseUri = isImage
                ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        return baseUri.buildUpon()
                .appendQueryParameter(
                        "bucketId", String.valueOf(bucketId)).build();
    }

    /**
     * A null cursor returns 0 without caching, so the next call retries the query. A count(*)
     * query yields one row, which the assertion checks.
     */
    @Override
    public int getMediaItemCount() {
        // If the count is not cached, turn to database for the value.
        if (cachedCount == -1) {
            Cursor cursor = resolver.query(baseUri, COUNT_PROJECTION, bucketSelection,
                    new String[]{String.valueOf(bucketId)}, null);

            if (cursor == null) {
                Log.w("LocalAlbum", "query fail");
                return 0;
            }

            try {
                Utils.assertTrue(cursor.moveToNext());
                cachedCount = cursor.getInt(0);
            } finally {
                cursor.close();
            }
        }

        return cachedCount;
    }

    @Override
    public boolean isLeaf() {
        return true;
    }

    @Override
    public boolean isCameraAlbum() {
        return bucketId == BucketIds.CAMERA;
    }
}
