/*
 * Immutable result from VideoModule. The four-argument constructor carries JPEG bytes and their
 * size and sets valid to true. The one-argument constructor is an empty result with valid set to
 * false.
 */
package com.solronia.camera;

final class ImageData {
    final VideoModule controller;
    public final byte[] data;
    public final int width;
    public final int height;
    /**
     * ImageSaveThread and ThumbnailDecodeThread treat false as a failure and never read data then.
     */
    public final boolean valid;


    public ImageData(VideoModule module) {
        controller = module;
        data = null;
        width = 0;
        height = 0;
        valid = false;
    }

    public ImageData(VideoModule module, byte[] jpeg, int width, int height) {
        controller = module;
        data = jpeg;
        this.width = width;
        this.height = height;
        valid = true;
    }
}
