/*
 * Mutable width and height pair with value equality, so sizes from different sources match in
 * lists and hash sets.
 */
package com.solronia.camera;

/**
 * A picture, preview or video size. Two sizes are equal when width and height match.
 */
public class CameraSize {
    public int width;
    public int height;

    public CameraSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CameraSize)) {
            return false;
        }
        CameraSize other = (CameraSize) obj;
        return width == other.width && height == other.height;
    }

    @Override
    public int hashCode() {
        // For example, 640x480 hashes to 640*32713+480 = 20936800; equal sizes always hash alike.
        return width * 32713 + height;
    }
}
