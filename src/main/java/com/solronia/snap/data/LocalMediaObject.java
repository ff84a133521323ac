/*
 * Abstract picture or video. Subclasses report size, rotation, path and media type and create
 * thumbnail jobs; rotating, raw data and details updates are optional and throw unless a subclass
 * overrides them.
 */
package com.solronia.snap.data;

import com.solronia.snap.util.Job;

/**
 * One picture or video of an album.
 */
public abstract class LocalMediaObject extends MediaObject {
    protected LocalMediaObject(MediaPath path, long version) {
        super(path, version);
    }

    /**
     * Thumbnail edge in pixels: type 1 is a screen-sized thumbnail, type 2 a square micro one.
     */
    public static int getTargetSize(int type) {
        // Any type other than 1 or 2 throws IllegalArgumentException naming the type.
        switch (type) {
            case 1:
                return 640;
            case 2:
                return 200;
            default:
                throw new IllegalArgumentException(String.valueOf(type));
        }
    }

    public abstract int getWidth();

    public abstract int getHeight();

    public abstract int getRotation();

    public abstract String getFilePath();

    /** 2 for an image, 4 for a video. */
    public abstract int getMediaType();

    public abstract Job createThumbnailJob(int type);

    public abstract MediaDetails getDetails();

    /**
     * Default for items that cannot be rotated.
     */
    public void rotateImage(int degrees) {
        throw new UnsupportedOperationException();
    }

    public Job createRawDataJob() {
        throw new UnsupportedOperationException();
    }

    public void updateDetails(DetailsListener listener) {
        throw new UnsupportedOperationException();
    }
}
