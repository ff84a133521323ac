/*
 * Notified when a panel opens and again when it closes.
 */
package com.solronia.camera.ui2;

public interface PanelListener {
    void onPanelOpen();
    void onPanelClose();
}
