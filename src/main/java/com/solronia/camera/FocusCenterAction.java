/*
 * Opens the menu at the center of owner.anchor by using half its width and height. A 1080x1920
 * anchor gives (540, 960).
 */
package com.solronia.camera;

import com.solronia.camera.ui2.Action;

final class FocusCenterAction implements Action {
    final PhotoSettingsMenu owner;
    FocusCenterAction(PhotoSettingsMenu photosettingsmenu) {
        super();
        owner = photosettingsmenu;
    }

    @Override
    public final void execute() {
        owner.showMenuAt(owner.anchor.getWidth() / 2, owner.anchor.getHeight() / 2);
    }
}
