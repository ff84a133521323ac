package com.solronia.camera.ui2;

/**
 * Shows focus state: visibility, clearing, and a success or failure result.
 */
public interface FocusIndicator {
    void setFocusVisible(boolean visible);

    void clear();

    void onFocusSuccess();

    void onFocusFail();
}
