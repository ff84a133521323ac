/*
 * Two callbacks, each given a MenuItem: one while an item is highlighted, one when an item is
 * chosen.
 */
package com.solronia.snap.filtershow.editors;

import android.view.MenuItem;

/**
 * Told which menu item a SwapButton swipe highlights and which one it settles on.
 */
public interface SwapButtonListener {
    void onItemChosen(MenuItem item);

    void onItemHighlighted(MenuItem item);
}
