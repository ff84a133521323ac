package com.solronia.camera;

/**
 * Runs show on whichever thread the task is posted to.
 */
final class ShowHintTask implements Runnable {
    final OnScreenHint hint;
    ShowHintTask(OnScreenHint onscreenhint) {
        super();
        hint = onscreenhint;
    }

    @Override
    public final void run() {
        hint.show();
    }
}
