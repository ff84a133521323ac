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
            case 0:
                pie.overlay.removeCallbacks(pie.mSettleTask);
                break;
            case 1:
                pie.overlay.post(pie.mSettleTask);
                break;
            case 2:
                pie.pushSubMenu();
                break;
            default:
                break;
        }
    }
}
