/*
 * Links job cancellation to BitmapFactory: when the JobContext is cancelled, requestCancelDecode
 * on the shared options asks any decode using them to stop early.
 */
package com.solronia.snap.data;

import android.graphics.BitmapFactory;

import com.solronia.snap.util.JobContext;

/**
 * Asks a running decode with these options to stop when its job is cancelled.
 */
final class DecodeCancelListener implements JobContext.CancelListener {
    private final BitmapFactory.Options options;

    DecodeCancelListener(BitmapFactory.Options options) {
        this.options = options;
    }

    @Override
    public void onCancel() {
        options.requestCancelDecode();
    }
}
