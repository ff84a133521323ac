package com.solronia.camera;

/**
 * Panorama result. valid is true only when data and size were supplied.
 */
final class ImageData {
    final PanoramaModule controller;
    public final byte[] data;
    public final int width;
    public final int height;
    public final boolean valid;


    /**
     * Empty result: null data and zero size.
     */
    public ImageData(PanoramaModule videomodule) {
        controller = videomodule;
        data = null;
        width = 0;
        height = 0;
        valid = false;
    }

    public ImageData(PanoramaModule videomodule, byte[] abyte0, int i, int j) {
        controller = videomodule;
        data = abyte0;
        width = i;
        height = j;
        valid = true;
    }
}
