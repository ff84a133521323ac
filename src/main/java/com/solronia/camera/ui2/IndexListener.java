package com.solronia.camera.ui2;

public interface IndexListener {
    /**
     * Reports a selected tab value, or the highlighted one (-1 clears the highlight).
     */
    public void onTabSelected(int value);

    public void onTabHighlighted(int value);
}
