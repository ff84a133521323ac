/*
 * Runnable that calls show() on its OnScreenHint. The hint keeps it as showTask for posting.
 */
package com.solronia.camera;

final class ShowHintTask implements Runnable {
    final OnScreenHint hint;
    ShowHintTask(OnScreenHint onScreenHint) {
        super();
        hint = onScreenHint;
    }

    @Override
    public final void run() {
        hint.show();
    }
}
