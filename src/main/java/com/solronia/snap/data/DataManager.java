/*
 * Registry that maps each MediaPath key to a weak reference to its live object, guarded by one
 * shared lock, plus the default sort order for album items. put records an object; get returns it
 * while something else still holds it strongly, or null otherwise.
 */
package com.solronia.snap.data;

import java.lang.ref.WeakReference;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Every live media object by its path, so reloads reuse albums and items.
 */
public class DataManager {
    /**
     * Single lock for the registry map; it is public so other code can synchronize on it too.
     */
    public static final Object LOCK = new Object();

    /**
     * The albums' SQL order: datetaken DESC, title DESC, _id DESC (a null title last).
     */
    public static final Comparator<LocalMediaObject> DEFAULT_COMPARATOR =
            new Comparator<LocalMediaObject>() {
                @Override
                public int compare(LocalMediaObject a, LocalMediaObject b) {
                    LocalMediaItem x = (LocalMediaItem) a;
                    LocalMediaItem y = (LocalMediaItem) b;
                    // The arguments are swapped for descending order, so a later dateTaken sorts
                    // first.
                    int result = Long.compare(y.dateTaken, x.dateTaken);
                    // Titles are compared only on a date tie; the reference check also skips the
                    // case where both titles are null.
                    if (result == 0 && x.title != y.title) {
                        // Example: x with a null title and y titled "a" gives 1, which puts x
                        // after y.
                        result = x.title == null ? 1 : y.title == null ? -1
                                : y.title.compareTo(x.title);
                    }
                    // The final tie-break is id, higher first, so only items with equal date,
                    // title and id compare equal.
                    return result != 0 ? result : Integer.compare(y.id, x.id);
                }
            };

    private static final HashMap<String, WeakReference<MediaObject>> objects =
            new HashMap<String, WeakReference<MediaObject>>();

    public static MediaObject get(MediaPath path) {
        synchronized (LOCK) {
            // A collected object leaves its entry in the map; ref.get() then returns null, the
            // same as for an unknown path.
            WeakReference<MediaObject> ref = objects.get(path.key);
            return ref == null ? null : ref.get();
        }
    }

    static void put(MediaPath path, MediaObject object) {
        synchronized (LOCK) {
            // The weak reference does not keep the object alive, and an existing entry under the
            // same key is replaced.
            objects.put(path.key, new WeakReference<MediaObject>(object));
        }
    }
}
