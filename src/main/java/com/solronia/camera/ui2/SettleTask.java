/*
 * A Runnable shared as the pie's mSettleTask and posted by RotateListener and PieHandler. It sets
 * the pie's state to 0, clears the active centre and hides the pie.
 */
package com.solronia.camera.ui2;

/**
 * Hides the focus ring and returns it to rest, unless the menu is open.
 */
final class SettleTask implements Runnable {
    final PieMenu pie;

    SettleTask(PieMenu pie) {
        this.pie = pie;
    }

    @Override
    public void run() {
        if (pie.mState != 8) {
            pie.mState = 0;
            pie.mCenterActive = false;
            pie.setVisible(false);
        }
    }
}
