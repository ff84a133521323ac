/*
 * The defaults describe an empty, non-leaf set with no albums or items, for subclasses to
 * override. Listeners sit in a weak map used as a set, and reloadAlbums notifies every listener
 * that is still alive.
 */
package com.solronia.snap.data;

import java.util.ArrayList;
import java.util.WeakHashMap;

/**
 * A set of albums or of items. reloadAlbums tells the listeners to read getDataVersion again.
 */
public abstract class MediaSet extends MediaObject {
    public interface ContentListener {
        void onContentDirty();
    }

    /**
     * Only the keys matter; the values are always null.
     */
    private final WeakHashMap<ContentListener, Object> listeners =
            new WeakHashMap<ContentListener, Object>();

    protected MediaSet(MediaPath path, long version) {
        super(path, version);
    }

    public ArrayList<LocalMediaObject> getMediaItem(int start, int count) {
        return new ArrayList<LocalMediaObject>();
    }

    public int getMediaItemCount() {
        return 0;
    }

    public MediaSet getAlbum(int index) {
        return null;
    }

    public int getAlbumCount() {
        return 0;
    }

    public abstract String getName();

    public boolean isLeaf() {
        return false;
    }

    public boolean isCameraAlbum() {
        return false;
    }

    public boolean isLoading() {
        return false;
    }

    /**
     * Held weakly: a listener lives as long as its owner keeps it.
     */
    public synchronized void addContentListener(ContentListener listener) {
        listeners.put(listener, null);
    }

    public void reloadAlbums() {
        ArrayList<ContentListener> copy;
        synchronized (this) {
            // Listeners are copied under the lock and called outside it, so a callback that adds a
            // listener neither deadlocks nor changes the map during iteration.
            copy = new ArrayList<ContentListener>(listeners.keySet());
        }
        for (ContentListener listener : copy) {
            listener.onContentDirty();
        }
    }
}
