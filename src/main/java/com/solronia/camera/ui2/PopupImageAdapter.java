/*
 * SimpleAdapter for the list popup that hides the image view when the mapped image value is empty,
 * instead of binding it.
 */
package com.solronia.camera.ui2;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

final class PopupImageAdapter extends SimpleAdapter {
    final ListPrefSettingPopup popup;

    PopupImageAdapter(final ListPrefSettingPopup popup, final Context context,
            final List<? extends Map<String, ?>> data, final int resource,
            final String[] from, final int[] to) {
        super(context, data, resource, from, to);
        this.popup = popup;
    }

    @Override
    public final void setViewImage(final ImageView image, final String value) {
        // GONE also frees the image's layout space; any other value goes to SimpleAdapter's usual
        // image binding.
        if ("".equals(value)) {
            image.setVisibility(View.GONE);
        } else {
            super.setViewImage(image, value);
        }
    }
}
