/*
 * Runnable that calls hide() on its OnScreenHint. cancel() posts it to the hint's handler.
 */
package com.solronia.camera;

final class HideHintTask implements Runnable {
    final OnScreenHint hint;
    HideHintTask(OnScreenHint onScreenHint) {
        super();
        hint = onScreenHint;
    }

    @Override
    public final void run() {
        hint.hide();
    }
}
