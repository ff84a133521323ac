/*
 * Image view that, while dimWhenDisabled is true, sets image alpha 255 when enabled and 102 of 255
 * when disabled.
 */
package com.solronia.camera.ui2;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class DimmableImageView extends ImageView {
    /**
     * When false, setEnabled leaves the alpha as it was last set.
     */
    public boolean dimWhenDisabled = true;

    public DimmableImageView(Context context) {
        this(context, null);
    }

    public DimmableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (dimWhenDisabled) {
            if (enabled) {
                setAlpha(255); // Default alpha
            } else {
                setAlpha(102);
            }
        }
    }
}
