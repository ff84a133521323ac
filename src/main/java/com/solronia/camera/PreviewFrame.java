/*
 * Holds the preview view and an active flag; setActive stores the flag and sets the view to full
 * or half opacity.
 */
package com.solronia.camera;

import android.view.View;

/**
 * The live preview frame. Without the GL capture animation, a capture dims it until the preview
 * runs again.
 */
final class PreviewFrame {
    final View view;
    boolean active = true;

    PreviewFrame(final View view) {
        this.view = view;
    }

    final void setActive(final boolean active) {
        this.active = active;
        // A null view is allowed; only the flag changes then.
        if (view != null) {
            view.setAlpha(active ? 1f : 0.5f);
        }
    }
}
