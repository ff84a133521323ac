/*
 * Holds the list of local albums for /local/all, /local/image or /local/video and reloads it in
 * the background. getDataVersion polls a DirtyTracker over both the image and video URIs; on a
 * change it cancels any running load and submits a LocalAlbumLoadJob, with this set as the
 * listener. onFutureDone parks the result in pendingAlbums and posts a LocalAlbumSetUpdater to the
 * main looper, and the next getDataVersion swaps the pending list in and issues a new version. The
 * synchronized methods guard loadingFuture, pendingAlbums and isLoading, which both threads touch.
 */
package com.solronia.snap.data;

import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;

import com.solronia.snap.R;
import com.solronia.snap.app.GalleryActivity;
import com.solronia.snap.util.Reloadable;
import com.solronia.snap.util.FutureResult;

import java.util.ArrayList;

// The local albums (media buckets) under /local/all, /local/image or /local/video.
public final class LocalAlbumSet extends MediaSet implements Reloadable {
    private static final Uri[] BASE_URIS = new Uri[]{
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI};
    public static final MediaPath PATH_ALL = MediaPath.fromString("/local/all");
    public static final MediaPath PATH_IMAGE = MediaPath.fromString("/local/image");
    public static final MediaPath PATH_VIDEO = MediaPath.fromString("/local/video");
    final GalleryActivity activity;
    /**
     * 2 for images, 4 for videos, 6 for both, as chosen in the constructor and dispatched in
     * getOrCreateAlbum.
     */
    final int mediaType;
    private FutureResult loadingFuture;
    private final Handler mHandler;
    private final DirtyTracker dirtyTracker;
    private ArrayList<MediaSet> pendingAlbums;
    private ArrayList<MediaSet> albums = new ArrayList<MediaSet>();
    private boolean isLoading;
    private final String mName;

    public LocalAlbumSet(MediaPath path, GalleryActivity app) {
        super(path, nextVersion());
        this.activity = app;
        mHandler = new Handler(app.getMainLooper());

        String[] segments = path.split();
        if (segments.length < 2) {
            throw new IllegalArgumentException(path.toString());
        }

        // The second path segment picks the type. Any other value, or a path with fewer than two
        // segments, throws IllegalArgumentException.
        int type = 0;
        if ("all".equals(segments[1])) {
            type = 6;
        } else if ("image".equals(segments[1])) {
            type = 2;
        } else if ("video".equals(segments[1])) {
            type = 4;
        } else {
            throw new IllegalArgumentException(segments[1]);
        }
        this.mediaType = type;
        dirtyTracker = new DirtyTracker(this, BASE_URIS, app);

        mName = app.getResources().getString(R.string.set_label_local_albums);
    }

    // Returns the index of the entry with the given bucket id, or -1.
    static int findBucket(AlbumEntry[] entries, int bucketId) {
        for (int i = 0; i < entries.length; i++) {
            if (entries[i].bucketId == bucketId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the album registered under parent/id, or creates one by type. Type 6 builds a
     * ComboAlbum over the image and video albums of the same bucket, each fetched or created under
     * PATH_IMAGE and PATH_VIDEO by recursive calls. Re-entering the same lock works because Java
     * monitors are reentrant.
     */
    MediaSet getOrCreateAlbum(DataManager cache,
                              int mediaType, MediaPath parent, int id, String name) {
        synchronized (DataManager.LOCK) {
            MediaPath path = parent.getChild(id);
            MediaObject object = DataManager.get(path);
            MediaSet album;
            if (object != null) {
                album = (MediaSet) object;
            } else {
                switch (mediaType) {
                    case 2:
                        album = new LocalAlbum(path, activity, id, true, name);
                        break;
                    case 4:
                        album = new LocalAlbum(path, activity, id, false, name);
                        break;
                    case 6:
                        album = new ComboAlbum(path, DataManager.DEFAULT_COMPARATOR, new MediaSet[]{
                                getOrCreateAlbum(cache, 2, PATH_IMAGE, id, name),
                                getOrCreateAlbum(cache, 4, PATH_VIDEO, id, name)},
                                id);
                        break;
                    default:
                        throw new IllegalArgumentException(String.valueOf(mediaType));
                }
            }
            return album;
        }
    }

    // Moves array[to] to array[from] and shifts the elements in between one step right.
    static void circularShiftRight(Object[] array, int from, int to) {
        Object temp = array[to];
        for (int i = to; i > from; i--) {
            array[i] = array[i - 1];
        }
        array[from] = temp;
    }

    @Override
    public synchronized void onFutureDone(FutureResult future) {
        // Results from a superseded future are dropped, since getDataVersion has already replaced
        // loadingFuture.
        if (loadingFuture == future) {
            pendingAlbums = (ArrayList<MediaSet>) future.get();
            isLoading = false;
            if (pendingAlbums == null) {
                pendingAlbums = new ArrayList<MediaSet>();
            }
            mHandler.post(new LocalAlbumSetUpdater(this));
        }
    }

    @Override
    public MediaSet getAlbum(int index) {
        return albums.get(index);
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public synchronized long getDataVersion() {
        if (dirtyTracker.isDirty()) {
            if (loadingFuture != null) loadingFuture.cancel();
            isLoading = true;
            loadingFuture = activity.getThreadPool()
                    .submit(new LocalAlbumLoadJob(this), this);
        }
        // Installs the loaded list and polls each album's version, so each album's own tracker
        // state is current before the set announces a new version.
        if (pendingAlbums != null) {
            albums = pendingAlbums;
            pendingAlbums = null;
            for (MediaSet album : albums) {
                album.getDataVersion();
            }
            dataVersion = nextVersion();
        }
        return dataVersion;
    }

    @Override
    public int getSupportedOperations() {
        return 262144;
    }

    @Override
    public int getAlbumCount() {
        return albums.size();
    }

    @Override
    public synchronized boolean isLoading() {
        return isLoading;
    }
}
