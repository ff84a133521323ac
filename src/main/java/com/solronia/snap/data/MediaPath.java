/*
 * Wraps a path string; getChild appends a numeric segment and split breaks the key back into
 * segments.
 */
package com.solronia.snap.data;

/**
 * A slash-separated key naming a media object, such as "/local/image/item/42".
 */
public final class MediaPath {
    public final String key;

    private MediaPath(String key) {
        this.key = key;
    }

    public static MediaPath fromString(String s) {
        return new MediaPath(s);
    }

    public MediaPath getChild(int id) {
        // "/local/image/item" with id 42 gives "/local/image/item/42".
        return new MediaPath(key + "/" + id);
    }

    /**
     * The segments without the leading empty one: "/local/all" gives ["local", "all"].
     */
    public String[] split() {
        // String.split drops trailing empty segments, so "/local/all/" also gives ["local",
        // "all"].
        return (key.startsWith("/") ? key.substring(1) : key).split("/");
    }

    @Override
    public String toString() {
        return key;
    }
}
