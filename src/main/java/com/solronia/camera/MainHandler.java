/*
 * Dispatches panorama result codes on the looper of the thread that created it. Code 1 carries a
 * decoded Bitmap to show and save, 2 is a failed result, 3 ends the flow, and 4 drops
 * keep-screen-on. Cases 1 to 3 each begin with closePanorama. Unknown codes are ignored.
 */
package com.solronia.camera;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

final class MainHandler extends Handler {
    final VideoModule controller;
    MainHandler(VideoModule module) {
        super();
        controller = module;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
        default:
            break;

        // The quick result is shown and ImageSaveThread is queued. The progress view is reset and
        // set right-increasing before PanoramaProgressThread starts feeding it.
        case 1:
            controller.closePanorama();
            controller.showQuickResult((Bitmap) msg.obj);
            controller.postRunnable(new ImageSaveThread(controller));
            controller.progressView.reset();
            controller.progressView.setRightIncreasing(true);
            (new PanoramaProgressThread(controller)).start();
            return;

        case 2:
            controller.closePanorama();
            // The thumbnail keeps showing the last saved panorama, which a tap opens.
            controller.resultView.setImageDrawable(controller.savedResult);
            // While paused, no dialog is shown and the flow ends at once. Otherwise
            // ControlsHideTask calls finishPanorama from the dialog callback.
            if (controller.paused) {
                controller.finishPanorama();
            } else {
                controller.dialogs.showMessage(controller.dialogTitle, controller.dialogMessage, controller.dialogButton, 
                                                 new ControlsHideTask(this),
                                              null, null);
            }
            controller.resetPanoramaUi();
            return;

        case 3:
            controller.closePanorama();
            controller.finishPanorama();
            controller.resetPanoramaUi();
            return;

        case 4:
            // The screen may turn off again.
            controller.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            return;
        }
    }
}
