/*
 * Callbacks a CameraBridge uses to notify the page that hosts it.
 */
package com.solronia.snap.app;

/**
 * Host side of a CameraBridge: told when the camera page changed and whether it takes input.
 */
public interface BridgeListener {
    void onChanged();

    void setEnabled(boolean enabled);
}
