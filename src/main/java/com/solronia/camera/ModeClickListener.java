/*
 * Hands every click to the module's mode button handler, ignoring which view was clicked.
 */
package com.solronia.camera;

import android.view.View;

final class ModeClickListener implements View.OnClickListener {
    final PhotoModule module;

    ModeClickListener(final PhotoModule module) {
        this.module = module;
    }

    @Override
    public final void onClick(final View v) {
        this.module.onModeButtonClicked();
    }
}
