/*
 * Callback that receives an index together with a changed rectangle.
 */
package com.solronia.camera.ui2;

import android.graphics.Rect;

public interface AreaListener {
    void onAreaChanged(int index, Rect area);
}
