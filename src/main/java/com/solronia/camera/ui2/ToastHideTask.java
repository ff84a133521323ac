/*
 * Posted by RotateToast.show after five seconds; hides the toast view, detaches it from the decor
 * view and clears the reference.
 */
package com.solronia.camera.ui2;

import com.solronia.camera.CameraUtil;

final class ToastHideTask implements Runnable {
    final RotateToast toast;

    ToastHideTask(RotateToast toast) {
        this.toast = toast;
    }

    @Override
    public final void run() {
        CameraUtil.hideView(toast.toastView);
        toast.rootView.removeView(toast.toastView);
        toast.toastView = null;
    }
}
