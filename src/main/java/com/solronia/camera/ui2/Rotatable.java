/*
 * Declares one method taking an orientation and whether to animate the change.
 */
package com.solronia.camera.ui2;

public interface Rotatable {
    void setOrientation(int orientation, boolean animation);
}
