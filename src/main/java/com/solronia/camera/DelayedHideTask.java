/*
 * Hides the menu with setMenuVisible(false, true) and clears revealPending. This happens only
 * while activePopup is non-null; otherwise it does nothing.
 */
package com.solronia.camera;

final class DelayedHideTask implements Runnable {
    final PhotoSettingsMenu owner;
    DelayedHideTask(PhotoSettingsMenu menu) {
        super();
        owner = menu;
    }

    @Override
    public final void run() {
        if (owner.activePopup != null) {
            owner.photoModule.setMenuVisible(false, true);
            owner.revealPending = false;
        }
    }
}
