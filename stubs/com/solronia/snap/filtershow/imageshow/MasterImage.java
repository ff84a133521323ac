// Stands in for the filtershow master image: holds the bounds of the image being rendered.
package com.solronia.snap.filtershow.imageshow;

import android.graphics.Rect;

public class MasterImage {
    private static final MasterImage image = new MasterImage();
    public Rect originalBounds;

    public static MasterImage getImage() {
        return image;
    }
}
