package com.solronia.camera.ui2;

import android.os.Handler;
import android.os.Message;

final class FaceViewHandler extends Handler {
    final FaceView faceView;

    FaceViewHandler(final FaceView faceView) {
        super();
        this.faceView = faceView;
    }

    @Override
    public final void handleMessage(final Message msg) {
        switch (msg.what) {
            // Message 1 clears the pending flag, then swaps in the pending faces and requests a redraw.
            case 1: {
                faceView.refreshPending = false;
                faceView.displayedFaces = faceView.pendingFaces;
                faceView.invalidate();
            }
        }
    }
}
