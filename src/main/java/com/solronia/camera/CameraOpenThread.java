/*
 * Opens the camera on a background thread, then reads its parameters, waits for the views, reads
 * capabilities, builds the focus manager if needed, applies parameters and starts the preview.
 * Each stage reports to the module's handler with an empty message: 9 after parameters are
 * applied, and 10 then 5 after the preview starts. A connect failure sends 11 and a disabled
 * camera sends 12. The cancelled flag is checked between stages, so a cancel stops the sequence at
 * the next check while a stage already under way completes.
 */
package com.solronia.camera;

import android.os.SystemClock;
import android.util.Log;

final class CameraOpenThread extends Thread {
    /**
     * Volatile so that a cancel set from another thread is seen by run.
     */
    volatile boolean cancelled;
    final PhotoModule module;

    CameraOpenThread(final PhotoModule module) {
        this.module = module;
    }

    @Override
    public final void run() {
        try {
            if (this.cancelled) {
                return;
            }
            Log.i("CAM_PhotoModule", "OPENING_CAMERA" + (System.currentTimeMillis() - this.module.openStartTime));
            this.module.cameraProxy = CameraUtil.openCamera(this.module.activity, this.module.cameraId);
            // With Camera2, a busy proxy and no legacy fallback, the busy handling and warning
            // run, and setup still continues with the steps below.
            if (CameraHolder.isCamera2() &&
                    ((Camera2Proxy) this.module.cameraProxy).busy && !PhotoModule.legacyFallback) {
                PhotoModule.prepareCameraBusy(this.module);
                PhotoModule.warnCameraBusy();
            }
            this.module.cameraParameters = this.module.cameraProxy.getParameters();
            // Blocks on viewsAttached before capabilities are read.
            this.module.viewsAttached.block();
            this.module.updateCameraCapabilities();
            if (this.module.focusManager == null) {
                this.module.initializeFocusManager();
            }
            if (this.cancelled) {
                return;
            }
            this.module.applyParameters(-1);
            this.module.mHandler.sendEmptyMessage(9);
            Log.i("CAM_PhotoModule", "CAMERA_OPEN_DONE" + (System.currentTimeMillis() - this.module.openStartTime));
            if (this.cancelled) {
                return;
            }
            this.module.startPreview();
            this.module.mHandler.sendEmptyMessage(10);
            Log.i("CAM_PhotoModule", "START_PREVIEW_DONE" + (System.currentTimeMillis() - this.module.openStartTime));
            this.module.previewStartTime = SystemClock.uptimeMillis();
            this.module.mHandler.sendEmptyMessage(5);
        } catch (CameraConnectException ccex) {
            this.module.mHandler.sendEmptyMessage(11);
        } catch (CameraDisabledException cdex) {
            this.module.mHandler.sendEmptyMessage(12);
        }
    }
}
