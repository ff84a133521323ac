/*
 * Long-press action for a PasmView: clears longPressed, resets the selection to startIndex, fires
 * the long click, then redraws.
 */
package com.solronia.camera.ui2;

final class LongPressRunnable implements Runnable {
    final PasmView view;

    LongPressRunnable(final PasmView pasmView) {
        this.view = pasmView;
    }

    @Override
    public final void run() {
        this.view.longPressed = false;
        this.view.selectedIndex = this.view.startIndex;
        this.view.performLongClick();
        this.view.invalidate();
    }
}
