/*
 * Runs PieMenu's deferred work on the thread whose looper was current when the handler was made.
 * All three cases act on the pie's shared mSettleTask or its submenu stack.
 */
package com.solronia.camera.ui2;

import android.os.Handler;
import android.os.Message;

/**
 * 0: drop a pending settle; 1: settle now that the menu is closed; 2: open the hovered submenu.
 */
final class PieHandler extends Handler {
    final PieMenu pie;

    PieHandler(PieMenu pie) {
        super();
        this.pie = pie;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case PieMenu.MSG_CANCEL_PENDING_SETTLE:
                // Removing the task from the overlay drops it whether it was posted at once or
                // with a delay, as RotateListener does.
                pie.overlay.removeCallbacks(pie.mSettleTask);
                break;
            case PieMenu.MSG_SETTLE_LATER:
                // The task is posted rather than run here, so it runs after whatever is already
                // queued on the overlay.
                pie.overlay.post(pie.mSettleTask);
                break;
            case PieMenu.MSG_OPEN_SUBMENU:
                pie.pushSubMenu();
                break;
            // Unknown message codes are ignored.
            default:
                break;
        }
    }
}
