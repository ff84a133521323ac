/*
 * Runs on the given looper and handles message 0, the message FocusManager removes whenever focus
 * starts or is cancelled: it cancels autofocus, releases the exposure lock and restarts face
 * detection through the manager's listener. Any other message is ignored.
 */
package com.solronia.camera;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class FocusHandler extends Handler {

    final FocusManager focusManager;

    public FocusHandler(FocusManager manager, Looper looper) {
        super(looper);
        focusManager = manager;
    }

    @Override
    public final void handleMessage(Message message){
        switch (message.what){
            case 0:
                focusManager.cancelAutoFocus();
                focusManager.unlockExposure();
                focusManager.mListener.startFaceDetection();
                return;
        }
    }

}
