/*
 * Callback that receives one int when a value changes.
 */
package com.solronia.camera;

public interface ValueListener {
    public abstract void onValueChanged(int i);
}
