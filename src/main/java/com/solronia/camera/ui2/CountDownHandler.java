/*
 * Handler that lowers the attached CountDownView's remaining seconds by one each time it receives
 * message 1; it ignores every other message.
 */
package com.solronia.camera.ui2;

import android.os.Handler;
import android.os.Message;

final class CountDownHandler extends Handler {
    final CountDownView countDownView;

    CountDownHandler(final CountDownView countDownView) {
        super();
        this.countDownView = countDownView;
    }

    @Override
    public final void handleMessage(final Message message) {
        if (1 == message.what) {
            countDownView.updateCount(countDownView.remainingSeconds - 1);
        }
    }
}
