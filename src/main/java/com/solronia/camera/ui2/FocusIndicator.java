package com.solronia.camera.ui2;

/**
 * Shows focus state: focusing started, a success or failure result, and clearing.
 */
public interface FocusIndicator {
    void showSuccess(boolean timeout);

    void clear();

    void showStart();

    void showFail();
}
