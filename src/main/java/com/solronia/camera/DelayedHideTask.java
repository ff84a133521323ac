package com.solronia.camera;

/**
 * Hides the menu only if a popup is still active, so a late run is harmless.
 */
final class DelayedHideTask implements Runnable {
    final PhotoSettingsMenu owner;
    DelayedHideTask(PhotoSettingsMenu photosettingsmenu) {
        super();
        owner = photosettingsmenu;
    }

    @Override
    public final void run() {
        if (owner.activePopup != null) {
            owner.photoModule.setMenuVisible(false, true);
            owner.revealPending = false;
        }
    }
}
