/*
 * Handles the JPEG result of a capture, reading and updating shared capture state kept on
 * PhotoModule, and does nothing once the module is paused. It records timing and plays the capture
 * animation, then restarts the preview and schedules the next HDR or bracketing shot before it
 * handles the bytes. The bytes either stay on the module for an image-capture intent or go to
 * ImageSaver, tagged with captureIndex as the frame number. It ends by advancing the HDR counter,
 * posting any queued burst shot, cancelling autofocus and calling onCaptureDone.
 */
package com.solronia.camera;

import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.solronia.snap.common.BuildFlags;

final class JpegPictureCallback implements PictureCallback {
    final PhotoModule photoModule;
    /**
     * GPS location fixed when the callback is built and attached to every request it enqueues.
     */
    final Location location;

    public JpegPictureCallback(PhotoModule pm, final Location gpsLocation) {
        super();
        this.photoModule = pm;
        this.location = gpsLocation;
    }

    @Override
    public final void onPictureTaken(byte[] jpegData) {
        if (!this.photoModule.isPaused) {
            // In silent mode on SDK 17 and later it first tries to turn the shutter sound off; if
            // that fails, or on older versions, message 22 is sent after one second.
            if (this.photoModule.activity.isSilent && (Build.VERSION.SDK_INT >= 17 ? !this.photoModule.cameraProxy.enableShutterSound(false) : true)) {
                this.photoModule.mHandler.sendEmptyMessageDelayed(22, 1000);
            }
            this.photoModule.jpegCallbackTime = System.currentTimeMillis();
            // Measures from postViewCallbackTime when it is set, otherwise from
            // rawPictureCallbackTime. pictureDisplayedToJpegCallbackTime is the time elapsed up to
            // this callback.
            if (this.photoModule.postViewCallbackTime != 0) {
                this.photoModule.shutterToPictureDisplayedTime = this.photoModule.postViewCallbackTime - this.photoModule.shutterCallbackTime;
                this.photoModule.pictureDisplayedToJpegCallbackTime = this.photoModule.jpegCallbackTime - this.photoModule.postViewCallbackTime;
            } else {
                this.photoModule.shutterToPictureDisplayedTime = this.photoModule.rawPictureCallbackTime - this.photoModule.shutterCallbackTime;
                this.photoModule.pictureDisplayedToJpegCallbackTime = this.photoModule.jpegCallbackTime - this.photoModule.rawPictureCallbackTime;
            }
            Log.v("CAM_PhotoModule", "mPictureDisplayedToJpegCallbackTime = " + this.photoModule.pictureDisplayedToJpegCallbackTime + "ms");
            // The preview frame is deactivated when there is no capture animation, or during
            // recording when recording preview is unavailable.
            if (!BuildFlags.HAS_CAPTURE_ANIMATION || (PhotoModule.isRecording && !BuildFlags.HAS_RECORDING_PREVIEW)) {
                this.photoModule.previewFrame.setActive(false);
            }
            // The animation is skipped for captureIndex 1 and 2, the first two HDR frames, and
            // also for a capture-intent shot or when isMuted is set.
            if (BuildFlags.HAS_CAPTURE_ANIMATION && !this.photoModule.imageCaptureIntent && this.photoModule.activity.captureAnimationEnabled
                    && this.photoModule.captureIndex != 1 && this.photoModule.captureIndex != 2 && !this.photoModule.isMuted
                    && this.photoModule.preferences.isValueOn("pref_capture_animation_key", "on")) {
                CameraStateHolder stateHolder = (CameraStateHolder) this.photoModule.activity.cameraScreen;
                // Java's % keeps the sign, so a displayRotation of 90 with a compensationAngle of
                // 180 gives -90.
                int orientation = (this.photoModule.displayRotation - this.photoModule.compensationAngle) % 360;
                synchronized (stateHolder.lock) {
                    stateHolder.captureAnimation.setOrientation(orientation);
                    CaptureAnimation captureAnimation = stateHolder.captureAnimation;
                    // The start time is set only on the change from state 1 to 2, so a repeat
                    // callback does not restart a running animation.
                    if (captureAnimation.animState == 1) {
                        captureAnimation.animState = 2;
                        captureAnimation.animStartTime = SystemClock.uptimeMillis();
                    }
                    stateHolder.renderView.requestRender();
                    stateHolder.animationRequest = 1;
                }
            }
            this.photoModule.focusManager.onShutterDone();
            if (!this.photoModule.imageCaptureIntent && !PhotoModule.isRecording) {
                if (BuildFlags.RESTART_PREVIEW_ON_CAPTURE) {
                    // && binds before ||, so the preview restarts when isEnabledFlag is false and
                    // Camera2 is not in use, or whenever that camera parameter reads "1".
                    if (!this.photoModule.isEnabledFlag && !CameraHolder.isCamera2() || "1".equals(this.photoModule.cameraParameters.get("mtk-cam-mode"))) {
                        this.photoModule.startPreview();
                    } else {
                        // Otherwise the preview keeps running, and only focus, face detection and
                        // parameters are reset.
                        this.photoModule.focusManager.resetTouchFocus();
                        this.photoModule.focusManager.focusPending = false;
                        this.photoModule.resetFocusState();
                        this.photoModule.startFaceDetection();
                        this.photoModule.applyParameters(8);
                    }
                } else {
                    // When the preview is not restarted on capture, message 1 is sent after 300
                    // ms.
                    this.photoModule.mHandler.sendEmptyMessageDelayed(1, 300);
                }
                // After HDR frames 1 and 2, progress is shown and the next shot is requested
                // through message 24 after captureDelay.
                if (this.photoModule.hdrCapture && (this.photoModule.captureIndex == 1 || this.photoModule.captureIndex == 2)) {
                    this.photoModule.setHdrProgress(this.photoModule.captureIndex);
                    this.photoModule.mHandler.sendEmptyMessageDelayed(24, this.photoModule.captureDelay);
                }
                // bracketShotCount counts the shots. With bracketingMode 3, shots 1 and 2 schedule
                // the next capture and shot 3 finishes bracketing.
                if (this.photoModule.bracketingMode > 0) {
                    this.photoModule.bracketShotCount++;
                    this.photoModule.updateBracketingUi();
                    this.photoModule.updateBracketProgress(this.photoModule.bracketShotCount, this.photoModule.bracketingMode);
                    if (this.photoModule.bracketShotCount < this.photoModule.bracketingMode) {
                        this.photoModule.mHandler.sendEmptyMessageDelayed(24, this.photoModule.captureDelay);
                    } else {
                        this.photoModule.finishBracketing();
                    }
                }
            }
            Uri uri;
            String title;
            // A null result skips saving, but the timing, burst and autofocus steps below still
            // run.
            if (jpegData != null) {
                if (this.photoModule.imageCaptureIntent) {
                    this.photoModule.jpegData = jpegData;
                    // A quick-capture intent saves at once; any other capture intent shows the
                    // post-capture alert instead.
                    if (this.photoModule.quickCaptureIntent) {
                        this.photoModule.saveCapturedData();
                    } else {
                        this.photoModule.showPostCaptureAlert();
                    }
                } else {
                    CameraSize s = this.photoModule.cameraParameters.getPictureSize();
                    // EXIF orientation of the JPEG, used for the size swap and as the rotation of
                    // plain JPEG requests.
                    int rotation = ExifUtils.getOrientation(jpegData);
                    int width, height;
                    // Width and height are swapped unless jpegRotation plus the EXIF orientation is
                    // a multiple of 180. For example, 0 + 90 swaps, while 90 + 90 does not.
                    if ((this.photoModule.jpegRotation + rotation) % 180 == 0) {
                        width = s.width;
                        height = s.height;
                    } else {
                        width = s.height;
                        height = s.width;
                    }
                    // The flash charging sound plays when the flash mode is "on" or the EXIF
                    // reports that the flash fired, and never in silent mode.
                    if (this.photoModule.preferences.isValueOn("pref_flash_charging_sound_key", "off")) {
                        boolean playSound = "on".equals(this.photoModule.cameraParameters.getFlashMode()) || ExifUtils.hasFlashFired(jpegData);
                        if (playSound && !this.photoModule.activity.isSilent) {
                            this.photoModule.loadShutterSound();
                            this.photoModule.clickSounds.play(this.photoModule.shutterSoundId, 1.0f, 1.0f, 0, 0, 1.0f);
                        }
                    }
                    // Frames 1 and 2 are enqueued with no URI or title. captureIndex goes in the
                    // frameIndex slot, which ImageSaver reads as the frame number.
                    if (this.photoModule.captureIndex == 1 || this.photoModule.captureIndex == 2) {
                        if (CameraHolder.isCamera2() && ((Camera2Parameters) this.photoModule.cameraParameters).lowLight) {
                            // The format codes are ImageFormat constants: 35 is YUV_420_888 and
                            // 256 is JPEG. YUV requests pass jpegRotation, and JPEG requests pass
                            // the EXIF orientation.
                            this.photoModule.imageSaver.enqueue(jpegData, null, null, this.location, width, height, this.photoModule.jpegRotation, 35, this.photoModule.captureIndex);
                        } else {
                            this.photoModule.imageSaver.enqueue(jpegData, null, null, this.location, width, height, rotation, 256, this.photoModule.captureIndex);
                        }
                    } else {
                        // The storage settings are refreshed before the URI and title are taken
                        // from imageInsertThread.
                        this.photoModule.updateStorageSettings();
                        uri = this.photoModule.imageInsertThread.getUri();
                        this.photoModule.activity.notifyNewPicture(false, uri);
                        title = this.photoModule.imageInsertThread.getTitle();
                        // The Camera2Parameters casts run only when isCamera2 is true.
                        if (CameraHolder.isCamera2() && (((Camera2Parameters) this.photoModule.cameraParameters).lowLight || ((Camera2Parameters) this.photoModule.cameraParameters).hdrEnabled)) {
                            this.photoModule.imageSaver.enqueue(jpegData, uri, title, this.location, width, height, this.photoModule.jpegRotation, 35, this.photoModule.captureIndex);
                        } else if (PhotoModule.rawCaptureEnabled && !CameraHolder.isCamera2()) {
                            // 37 is ImageFormat.RAW10, used when raw capture is on without
                            // Camera2.
                            this.photoModule.imageSaver.enqueue(jpegData, uri, title, this.location, width, height, this.photoModule.jpegRotation, 37, this.photoModule.captureIndex);
                        } else {
                            this.photoModule.imageSaver.enqueue(jpegData, uri, title, this.location, width, height, rotation, 256, this.photoModule.captureIndex);
                        }
                    }
                    // The counter moves on only after the frame is enqueued, so each request
                    // carries its own number; after frame 3 it reaches 4 and the HDR capture
                    // resets.
                    if (this.photoModule.hdrCapture && this.photoModule.captureIndex > 0) {
                        this.photoModule.captureIndex++;
                        if (this.photoModule.captureIndex == 4) {
                            this.photoModule.resetHdrCapture();
                            this.photoModule.setHdrProgress(this.photoModule.captureIndex);
                            // 8 is View.GONE.
                            this.photoModule.hdrProgressText.setVisibility(8);
                        }
                    }
                }
            }
            this.photoModule.activity.refreshStorageHint();
            long now = System.currentTimeMillis();
            // Time spent inside this callback, in milliseconds.
            this.photoModule.jpegCallbackFinishTime = now - this.photoModule.jpegCallbackTime;
            Log.v("CAM_PhotoModule", "mJpegCallbackFinishTime = " + this.photoModule.jpegCallbackFinishTime + "ms");
            this.photoModule.jpegCallbackTime = 0;
            // A queued burst goes on only while burstShotsLeft is positive.
            if (this.photoModule.captureQueued && this.photoModule.burstShotsLeft > 0) {
                this.photoModule.mHandler.post(this.photoModule.delayedRunnable);
            }
            // Every callback on an unpaused module ends here, including one with null data.
            this.photoModule.cameraProxy.cancelAutoFocus();
            this.photoModule.onCaptureDone();
        }
    }
}
