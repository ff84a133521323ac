/*
 * On a retake click, hides the post-capture alert and sets the preview up again; a paused module
 * ignores the click, which is still logged.
 */
package com.solronia.camera;

import android.util.Log;
import android.view.View;

final class ReviewRetakeClickListener implements View.OnClickListener {
    final PhotoModule module;

    ReviewRetakeClickListener(final PhotoModule module) {
        this.module = module;
    }

    @Override
    public final void onClick(final View v) {
        final PhotoModule module = this.module;
        Log.i("CAM_PhotoModule", "onReviewRetakeClicked");
        if (module.isPaused) {
            return;
        }
        module.hidePostCaptureAlert();
        module.setupPreview();
    }
}
