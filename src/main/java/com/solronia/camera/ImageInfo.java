/*
 * Plain holder for an image's width, height, timestamp and orientation.
 */
package com.solronia.camera;

public final class ImageInfo {
    int width, height;
    long timestamp;
    int orientation;
}
