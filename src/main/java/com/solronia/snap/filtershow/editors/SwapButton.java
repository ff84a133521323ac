/*
 * A Button that keeps the one SwapButtonListener its owner sets; each setListener call replaces
 * the previous listener, and passing null clears it.
 */
package com.solronia.snap.filtershow.editors;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The button that names the control being edited; a tap opens its menu through the click
 * listener. It holds the SwapButtonListener its owner registers.
 */
public class SwapButton extends Button {
    private SwapButtonListener listener;

    public SwapButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(SwapButtonListener listener) {
        this.listener = listener;
    }
}
