/*
 * A plain ImageView with a layout constructor, so the shutter can be declared in XML.
 */
package com.solronia.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Photo or video shutter of the shutter switcher (layout camera_shutter_switcher).
 */
public class ShutterButton extends ImageView {
    public ShutterButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
