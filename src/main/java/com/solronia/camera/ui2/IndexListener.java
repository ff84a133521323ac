package com.solronia.camera.ui2;

public interface IndexListener {
    /**
     * Reports a selected tab value, or a cleared tab value (-1 after a press).
     */
    public void onTabSelected(int value);

    public void onTabCleared(int value);
}
