/*
 * Runs a camera over the Camera2 API for the shared manager. reconnect opens the device.
 * createSession builds a capture session from the preview surface, an optional extra surface, and
 * image readers for JPEG or YUV stills, YUV bursts or RAW frames. startSmoothZoom then sends the
 * repeating preview request. Focus, precapture and still capture are sent as requests whose
 * callback objects receive this proxy and carry the flow on. Semaphores limit how many captures
 * each reader has in flight, and they are drained before a reader is closed. The expected order is
 * reconnect, then setPreviewTexture, then startPreview, with release tearing down in reverse.
 */
package com.solronia.camera;

import android.annotation.TargetApi;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraConstrainedHighSpeedCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.media.ImageReader;
import android.os.Build;
import android.os.ConditionVariable;
import android.util.Log;
import android.util.Range;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.solronia.snap.ui.GLRootView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Most state is shared through the manager: parameters, handlers, characteristics and
 * previewState. Only the methods marked synchronized exclude each other; focus and capture entry
 * points can run alongside a session rebuild.
 */
public final class Camera2Proxy implements CameraManager.CameraProxy {

  /**
   * Supplies the parameters, the background handler mHandler for camera callbacks, and mainHandler
   * for listener notifications.
   */
  final Camera2ManagerImpl manager;
  /**
   * Set by startFaceDetection and stopFaceDetection, each of which then re-sends the preview
   * request.
   */
  boolean faceDetectionEnabled;
  FaceListener faceDetectionListener;

  // CameraDevice variables
  CameraDevice cameraDevice;
  /**
   * createSession and release set this to null; every request path checks it, or relies on a
   * caller that did.
   */
  CameraCaptureSession captureSession;
  /**
   * The second output set by setSurfaceTarget. It goes into the session's outputs, except while
   * manager.previewing, when createSession hands it to the GL thread instead.
   */
  Surface extraSurface;
  /**
   * waitForOpen blocks on this for up to 2000 ms after openCamera has been called.
   */
  final ConditionVariable openLock;
  CameraDevice.StateCallback deviceStateCallback;
  /**
   * createSession and stopPreview close this and then block on it with a timeout. The wait ends
   * when it is opened again or the timeout passes.
   */
  ConditionVariable sessionReady = new ConditionVariable();
  /**
   * Closed just before a session is requested, so that the 2000 ms wait at the end of
   * createSession is for that session only.
   */
  ConditionVariable sessionConfigured = new ConditionVariable();
  private CameraCaptureSession.StateCallback sessionStateCallback;

  private Surface previewSurface;

  private ImageReader zslImageReader;
  ImageReader captureImageReader;
  /**
   * -1 means no value yet. It is passed unchanged to the frame listener's onExposure.
   */
  int sensitivityMode = -1;

  private final int stateClosed    = 0;
  private final int statePreview   = 1;
  private final int stateFocusing  = 2;
  private final int stateCapturing = 3;
  private final int stateDone      = 4;

  /**
   * Reset to 0 before each HDR or low-light burst is sent.
   */
  int burstCount;
  int state;
  /**
   * Both are set when autofocus starts with a non-zero saturation: delayCount to 4 and
   * captureSequence to 9.
   */
  int delayCount = 0;
  int captureSequence = 0;
  /**
   * Set to true whenever setAutoFocusCallback sends a focus request.
   */
  boolean autoFocusActive = false;
  /**
   * True when the session is a constrained high-speed one. Requests must then be sent as lists
   * from createHighSpeedRequestList, and takePicture does nothing.
   */
  private boolean highSpeedSession;
  private int displayOrientation;
  ShutterListener pictureCallback;
  ErrorListener errorListener;
  PictureCallback rawCallback;
  PictureCallback postviewCallback;
  OrientationCallback frameListener;
  AutoFocusMoveCallback focusMoveCallback;
  ProxyListener proxyListener;
  ProgressCallback progressCallback;

  /**
   * Receives results of the repeating preview and all focus requests. It is reset before each new
   * focus sequence.
   */
  private PreviewResultCallback focusCallback;

  /**
   * Per-reader limits on captures in flight: one for the YUV burst reader and two for the still
   * reader, both created anew by createSession. There are four for RAW, created only together with
   * the RAW reader.
   */
  Semaphore zslSemaphore;
  Semaphore captureSemaphore;
  Semaphore rawSemaphore;
  boolean rawImagePending;
  ImageReader rawImageReader;
  /**
   * Cleared before a RAW capture, so that no result from an earlier capture is paired with the new
   * frame.
   */
  CaptureResult lastResult;
  float zoomValue;
  /**
   * takePicture compares this with 2 to decide whether the AE precapture can be skipped.
   */
  int aeState;

  protected Rect cropRegion;
  /**
   * Together with exposureTime, the manual sensor values used for HDR and for emulated exposure
   * compensation. -1 means unset.
   */
  int iso = -1;
  /**
   * While true, takePicture skips the precapture and captures at once.
   */
  boolean busy;
  long exposureTime = -1;
  boolean exposureLocked = false;

  /**
   * Creates the device, session and focus callbacks once, each bound to this proxy, so a later
   * rebuild of the session reuses the same callback objects.
   */
  public Camera2Proxy(Camera2ManagerImpl manager) {
    this.manager = manager;
    state = stateClosed;
    openLock = new ConditionVariable();
    deviceStateCallback = new DeviceStateCallback(this);
    sessionStateCallback = new SessionStateCallback(this);
    focusCallback = new FocusResultCallback(this);
  }

  /**
   * Maps a focus state code to listener notifications, each posted to the main handler rather than
   * run here. Code 1 goes to the move callback only. Codes 4 and 5 go to the autofocus callback
   * only. Codes 2 and 6 go to both. For example, code 2 with both callbacks set posts
   * NotifyPostviewRunnable and NotifyAutoFocusRunnable. Any other code posts nothing.
   */
  final void notifyCallbacks(int focusState) {
    if (focusMoveCallback != null) {
      if (focusState == 1) {
        manager.mainHandler.post(new PendingTask(this));
      }
      if (focusState == 2 || focusState == 6) {
        manager.mainHandler.post(new NotifyPostviewRunnable(this));
      }
    }
    if (manager.autoFocusCallback != null) {
      if (focusState == 4 || focusState == 2) {
        manager.mainHandler.post(new NotifyAutoFocusRunnable(this));
      }
      if (focusState == 5 || focusState == 6) {
        manager.mainHandler.post(new NotifyAutoFocusDoneRunnable(this));
      }
    }
  }

  /**
   * Sends the still capture itself: one request, or three for HDR, or numBuffers for low light.
   * Only the first request carries resultCallback, which receives the shutter and raw callbacks.
   * Frames reach the JPEG or YUV listener set on the target reader.
   */
  final void captureStill(ShutterListener shutter, PictureCallback raw,
      PictureCallback jpeg) {
    CaptureRequest.Builder captureBuilder = null;
    CaptureResultCallback resultCallback =
        new CaptureResultCallback(this, shutter, raw);
    JpegReaderListener jpegImageListener = new JpegReaderListener(this, jpeg);
    YuvReaderListener postviewImageListener = new YuvReaderListener(this, jpeg);

    try {
      captureBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
      captureBuilder.set(CaptureRequest.CONTROL_CAPTURE_INTENT,
          CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE);

      // In low-light and HDR modes frames go to the 32-image YUV reader with the postview
      // listener. Otherwise they go to captureImageReader, which holds JPEG, or YUV when
      // manager.processing is set.
      if (manager.parameters.lowLight || manager.parameters.hdrEnabled) {
        zslImageReader.setOnImageAvailableListener(postviewImageListener, null);
        captureBuilder.addTarget(zslImageReader.getSurface());
      } else {
        captureImageReader.setOnImageAvailableListener(jpegImageListener, null);
        captureBuilder.addTarget(captureImageReader.getSurface());
      }
      // The preview surface is a target as well, so the capture frame also reaches the preview.
      captureBuilder.addTarget(previewSurface);
      manager.parameters.applyCaptureSettings(captureBuilder, CaptureType.CAPTURE);

      // Compensation is emulated by turning AE off and scaling the device's exposure time by
      // 2^(ev/2), clamped to the sensor range. For example, 10,000,000 ns at ev 2 gives 20,000,000
      // ns, and at ev -2 it gives 5,000,000 ns. The ISO comes from this proxy's iso field.
      if (manager.parameters.emulatedExposureCompensation &&
          manager.parameters.exposureCompensation != 0) {
        captureBuilder.set(CaptureRequest.CONTROL_AE_MODE,
            CaptureRequest.CONTROL_AE_MODE_OFF);
        Range<Long> range =
            manager.cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
        long value = (long) (manager.device.exposureTime *
            Math.pow(2.0, manager.parameters.exposureCompensation / 2.0f));
        if (value < range.getLower()) value = range.getLower();
        if (value > range.getUpper()) value = range.getUpper();
        Log.i("Camera2impl", "SENSOR_EXPOSURE_TIME:" + value);
        captureBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, iso);
        captureBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, value);
      }
      if (manager.parameters.location != null) {
        captureBuilder.set(CaptureRequest.JPEG_GPS_LOCATION, manager.parameters.location);
      }
      if (manager.supportsOis) {
        captureBuilder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE,
            manager.parameters.oisMode);
      }
      // RAW output is added with the lens shading map turned on (mode 1). A RAW permit is taken
      // first, so this call blocks once all four permits from createSession are held.
      if (manager.parameters.rawCapture) {
        rawImagePending = false;
        lastResult = null;
        RawReaderListener rawImageListener =
            new RawReaderListener(this, raw);
        rawImageReader.setOnImageAvailableListener(rawImageListener, null);
        captureBuilder.set(CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE, 1);
        captureBuilder.addTarget(rawImageReader.getSurface());
        try {
          rawSemaphore.acquire();
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
      // Takes a permit for the reader the frames will land in: one is available for the YUV reader
      // and two for the still reader. The call blocks until one is free. An interrupt is only
      // printed, and the capture goes ahead without a permit.
      try {
        if (manager.parameters.lowLight || manager.parameters.hdrEnabled) {
          zslSemaphore.acquire();
        } else {
          captureSemaphore.acquire();
        }
      } catch (InterruptedException e) {
        e.printStackTrace();
      }

      // HDR sends three frames with AE off: the base exposure, then exposureTime scaled by
      // 2^hdrLowEv, then by 2^hdrHighEv. The low frame is clamped only at the range's lower end
      // and the high frame only at its upper end. For example, 20 ms with hdrLowEv -2 and
      // hdrHighEv 1 gives 20, 5 and 40 ms.
      if (manager.parameters.hdrEnabled) {
        burstCount = 0;
        manager.numBuffers = 3;
        captureBuilder
            .set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
        Range<Long> range =
            manager.cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
        captureBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, iso);
        captureBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, exposureTime);
        captureSession.capture(captureBuilder.build(), resultCallback, manager.mHandler);
        long value = (long) (exposureTime *
            Math.pow(2.0, manager.parameters.hdrLowEv));
        if (value < range.getLower()) value = range.getLower();
        captureBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, value);
        captureSession.capture(captureBuilder.build(), null, manager.mHandler);
        value = (long) (exposureTime *
            Math.pow(2.0, manager.parameters.hdrHighEv));
        if (value > range.getUpper()) value = range.getUpper();
        captureBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, value);
        captureSession.capture(captureBuilder.build(), null, manager.mHandler);
      } else if (manager.parameters.lowLight) {
        burstCount = 0;
        captureSession.capture(captureBuilder.build(), resultCallback, manager.mHandler);
        for (int i = 0; i < manager.numBuffers - 1; i++) {
          captureSession.capture(captureBuilder.build(), null, manager.mHandler);
        }
      } else {
        captureSession.capture(captureBuilder.build(), resultCallback, manager.mHandler);
      }
    } catch (CameraAccessException e) {
      e.printStackTrace();
    }
  }

  /**
   * On timeout this only logs, so callers carry on whether or not the device has opened.
   */
  final void waitForOpen() {
    if (!openLock.block(2000)) {
      Log.i("Camera2impl", "Camera Open Timed Out");
    }
  }

  /**
   * Rebuilds the session for the current parameters and surfaces. It blocks the caller while the
   * old session drains (up to 3 s), while the GL thread handles the recording surface (no
   * timeout), and while the new session configures (up to 2 s).
   */
  @TargetApi(Build.VERSION_CODES.M)
  private synchronized void createSession() {
    if (manager.DEBUG) Log.i("Camera2impl", "newSession");
    // An existing session is aborted and waited for before the readers it uses are closed. If
    // abortCaptures throws, captureSession keeps its old value.
    if (captureSession != null) {
      sessionReady.close();
      try {
        captureSession.abortCaptures();
        if (!sessionReady.block(3000)) {
          Log.i("Camera2impl", "mSessionReady timed out");
        }
        captureSession = null;
      } catch (CameraAccessException e) {
        Log.e("Camera2impl", "Failed to close existing camera capture session", e);
      }
    }

    // The buffer size is set before the Surface is made, so the new preview surface gets the
    // preview dimensions. The old surface is released first.
    manager.previewTexture.setDefaultBufferSize(manager.parameters.previewWidth,
        manager.parameters.previewHeight);
    if (previewSurface != null) previewSurface.release();
    previewSurface = new Surface(manager.previewTexture);
    // The still reader is made only when not in low-light or HDR mode. It holds at most two
    // images, the same as the two permits of captureSemaphore.
    if (!manager.parameters.lowLight && !manager.parameters.hdrEnabled) {
      if (captureImageReader != null) captureImageReader.close();
      captureImageReader = ImageReader
          .newInstance(manager.parameters.pictureWidth,
              manager.parameters.pictureHeight, manager.processing ?
              ImageFormat.YUV_420_888 : ImageFormat.JPEG, 2);
    }
    // Taking and at once returning the single permit waits out any burst still using the old
    // reader before it is closed. The new reader holds up to 32 YUV frames.
    if (manager.parameters.lowLight || manager.parameters.hdrEnabled) {
      if (zslImageReader != null) {
        // Wait until no capture is using the reader before closing it
        try {
          zslSemaphore.acquire();
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        zslSemaphore.release();
        zslImageReader.close();
      }
      zslSemaphore = new Semaphore(1);
      zslImageReader = ImageReader.newInstance(manager.parameters.pictureWidth,
          manager.parameters.pictureHeight, ImageFormat.YUV_420_888, 32);
    }
    // The RAW reader is created once and kept across rebuilds while RAW stays on, along with its
    // four-permit semaphore. When rawSize is null, getSupportedVideoSizes is called first, and
    // rawSize is then read without another check.
    if (manager.parameters.rawCapture) {
      if (rawImageReader == null) {
        if (manager.parameters.rawSize == null) {
          manager.parameters.getSupportedVideoSizes();
        }
        rawImageReader = ImageReader
            .newInstance(manager.parameters.rawSize.getWidth(),
                manager.parameters.rawSize.getHeight(), ImageFormat.RAW_SENSOR, 4);
        rawSemaphore = new Semaphore(4);
      }
    } else if (rawImageReader != null) {
      rawImageReader.close();
      rawImageReader = null;
    }
    // A new two-permit semaphore for each session, so permits held against the old reader are not
    // carried over.
    captureSemaphore = new Semaphore(2);
    sessionConfigured.close();
    try {
      List<Surface> outputSurfaces = new ArrayList<>(3);
      outputSurfaces.add(previewSurface);
      // While manager.previewing, the extra surface is not a session output. RecordingStarter is
      // queued on the GL thread, and this waits without a timeout on frameCondition, which is
      // closed just before so that only that event opens it.
      if (extraSurface != null) {
        if (manager.previewing) {
          manager.eglContext = null;
          manager.frameCondition.close();
          ((GLRootView) CameraActivity.sInstance.glRoot).queueEvent(new RecordingStarter(this));
          manager.frameCondition.block();
        } else {
          outputSurfaces.add(extraSurface);
        }
      }
      // Recording larger than 1920x1080 leaves out the still and RAW outputs. For example, a
      // 3840x2160 recording gets neither, and takePicture then returns early. Without an extra
      // surface they are always added.
      if (manager.parameters.lowLight || manager.parameters.hdrEnabled) {
        outputSurfaces.add(zslImageReader.getSurface());
      } else if (extraSurface == null || manager.parameters.videoWidth <= 1920
          && manager.parameters.videoHeight <= 1080) {
        outputSurfaces.add(captureImageReader.getSurface());
        if (manager.parameters.rawCapture) {
          outputSurfaces.add(rawImageReader.getSurface());
        }
      }
      // For example, a 120 fps maximum with both preview and video at 1280x720 and a recording
      // surface set gives a high-speed session. It has only the preview and extra surfaces, even
      // when manager.previewing kept the extra surface out above.
      if (manager.highSpeedVideoSupported &&
          manager.parameters.previewFpsMax > 30 &&
          extraSurface != null &&
          manager.parameters.previewHeight == manager.parameters.videoHeight &&
          manager.parameters.previewWidth == manager.parameters.videoWidth) {
        // High-speed session with only the preview and recording surfaces
        highSpeedSession = true;
        outputSurfaces.clear();
        outputSurfaces.add(previewSurface);
        outputSurfaces.add(extraSurface);
        cameraDevice.createConstrainedHighSpeedCaptureSession(
            outputSurfaces, sessionStateCallback, manager.mHandler);
      } else {
        cameraDevice.createCaptureSession(outputSurfaces, sessionStateCallback, manager.mHandler);
        highSpeedSession = false;
      }
    } catch (CameraAccessException e) {
      Log.e("Camera2impl", "Failed to create camera capture session", e);
    }

    // Waits for configuration for up to 2000 ms. restartRequired is cleared whether or not
    // configuration finished in time.
    sessionConfigured.block(2000);
    manager.parameters.restartRequired = false;
  }

  @Override
  public final synchronized void setPreviewTexture(SurfaceTexture texture) {
    // A null texture is ignored, and the current session and surface stay as they are.
    if (texture != null) {
      manager.previewTexture = texture;
      createSession();
      if (manager.previewState == 1) {
        // Restart the preview if it was running
        startSmoothZoom();
      }
    }
  }

  /**
   * Stores the extra surface and rebuilds the session only when a surface is given. Clearing it
   * stops the manager's preview if it was previewing. In both cases the preview request is sent
   * again for the new manager.previewing value.
   */
  public final synchronized void setSurfaceTarget(Surface texture, boolean previewing) {
    if (manager.DEBUG) Log.i("Camera2impl", "addSurfaceTarget");
    extraSurface = texture;
    if (manager.previewing && texture == null) {
      manager.stopPreview();
    }
    manager.previewing = previewing;
    if (texture != null) {
      createSession();
    }
    startSmoothZoom();
  }

  @Override
  public final void setPreviewDisplay(SurfaceHolder surfaceHolder) {
  }

  /**
   * Reports the current exposure at once: iso, 1e9 divided by exposureTime (the reciprocal of the
   * shutter time in seconds), and sensitivityMode. For example, 10,000,000 ns is reported as 100.
   */
  public final void setFrameListener(OrientationCallback frames) {
    frameListener = frames;
    if (frameListener != null) {
      // When any value has been set, an exposureTime of 0 becomes 1, so the float division gives
      // 1e9 instead of infinity.
      if ((iso != -1 || exposureTime != -1 || sensitivityMode != -1)
          && exposureTime == 0) {
        exposureTime = 1;
      }
      frameListener.onExposure(iso,
          1000000000.0f / exposureTime,
          sensitivityMode);
    }
  }

  @TargetApi(Build.VERSION_CODES.M)
  @Override
  public final void setAutoFocusCallback(AutoFocusCallback callback) {
    // This entry point triggers autofocus. It does nothing while cancelAutoFocus is running, which
    // raises focusCancelsRunning, or when there is no session.
    if (manager.focusCancelsRunning > 0 || captureSession == null) {
      return;
    }
    if (manager.DEBUG) Log.i("Camera2impl", "autoFocus");
    manager.autoFocusCallback = callback;
    focusCallback.reset();

    // A camera whose only AF mode is OFF gets code 4 reported straight away, and no request is
    // sent.
    int[] afModes = manager.cameraCharacteristics.get(
        CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);

    // Check auto focus capability
    if (afModes.length == 1 && afModes[0] == CameraCharacteristics.CONTROL_AF_MODE_OFF) {
      notifyCallbacks(4);
      return;
    }
    autoFocusActive = true;
    try {
      CaptureRequest.Builder focusBuilder;
      // Uses the ZSL template when the device supports reprocessing, and the preview template
      // otherwise.
      if (manager.supportsReprocessing) {
        focusBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_ZERO_SHUTTER_LAG);
        focusBuilder.set(CaptureRequest.CONTROL_CAPTURE_INTENT,
            CaptureRequest.CONTROL_CAPTURE_INTENT_ZERO_SHUTTER_LAG);
      } else {
        focusBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        focusBuilder.set(CaptureRequest.CONTROL_CAPTURE_INTENT,
            CaptureRequest.CONTROL_CAPTURE_INTENT_PREVIEW);
      }
      focusBuilder.addTarget(previewSurface);
      focusBuilder.set(CaptureRequest.CONTROL_MODE,
          CaptureRequest.CONTROL_MODE_AUTO);
      // afMode is written to the shared parameters, so later requests built from them keep it as
      // well.
      manager.parameters.afMode = 1;
      manager.parameters.applyCaptureSettings(focusBuilder, CaptureType.PREVIEW);
      // Set after applyCaptureSettings, so these values override whatever the parameters supplied.
      focusBuilder.set(CaptureRequest.CONTROL_AE_LOCK, false);
      focusBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, false);
      focusBuilder.set(CaptureRequest.CONTROL_AWB_MODE,
          CaptureRequest.CONTROL_AWB_MODE_AUTO);

      // A non-zero saturation clears the stored colour transform and white balance gains and sets
      // both counters.
      if (manager.parameters.saturation != 0) {
        delayCount = 4;
        manager.colorTransform = null;
        manager.whiteBalanceGains = null;
        captureSequence = 9;
      }

      focusBuilder
          .set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
      focusCallback.reset();
      if (manager.DEBUG) Log.i("Camera2impl", "setRepeatingRequest");
      if (manager.DEBUG) Camera2ManagerImpl.logRequest(focusBuilder.build());
      // The repeating request keeps the trigger IDLE, and the single START capture follows it, so
      // the trigger fires once. In a high-speed session both are sent as one-off bursts, and no
      // repeating request is set.
      if (!highSpeedSession) {
        captureSession.setRepeatingRequest(focusBuilder.build(), focusCallback, manager.mHandler);
        focusBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
            CaptureRequest.CONTROL_AF_TRIGGER_START);
        if (manager.DEBUG) Log.i("Camera2impl", "capture");
        if (manager.DEBUG) Camera2ManagerImpl.logRequest(focusBuilder.build());
        captureSession.capture(focusBuilder.build(), focusCallback, manager.mHandler);
      } else {
        List<CaptureRequest> list = ((CameraConstrainedHighSpeedCaptureSession)
            captureSession).createHighSpeedRequestList(focusBuilder.build());
        captureSession.captureBurst(list, focusCallback, manager.mHandler);
        focusBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
            CaptureRequest.CONTROL_AF_TRIGGER_START);
        list = ((CameraConstrainedHighSpeedCaptureSession)
            captureSession).createHighSpeedRequestList(focusBuilder.build());
        captureSession.captureBurst(list, focusCallback, manager.mHandler);
      }
    } catch (CameraAccessException e) {
      Log.e("Camera2impl", "Could not execute preview request.", e);
    }
  }

  @Override
  public final void setAutoFocusMoveCallback(AutoFocusMoveCallback callback) {
    focusMoveCallback = callback;
  }

  @Override
  public final void setErrorCallback(ErrorListener listener) {
    errorListener = listener;
  }

  @Override
  public final void setFaceDetectionListener(FaceListener face) {
    faceDetectionListener = face;
  }

  @Override
  public final void setPreviewCallback(PreviewFrameListener previewCallback) {
  }

  @Override
  public final void takePicture(ShutterListener shutter,
      PictureCallback raw, PictureCallback postview, PictureCallback jpeg) {
    // Nothing is captured and no callback runs in a high-speed session.
    if (highSpeedSession) return;
    // While recording wider or taller than 1920x1080 the session has no still output, so nothing
    // is captured and no callback is called.
    if (extraSurface != null && (manager.parameters.videoWidth > 1920
        || manager.parameters.videoHeight > 1080)) {
      return;
    }
    // The AE precapture runs first when not busy and not in manual mode, if aeState is not 2,
    // flash is forced, or flashValue is 1. Otherwise the still capture starts at once.
    if (!busy && (aeState != 2
        || manager.parameters.aeMode != null
            && manager.parameters.aeMode == CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH
        || manager.parameters.flashControlMode != null && manager.parameters.flashControlMode == 1)
        && !manager.parameters.isManualExposure()) {
      // Run the AE precapture sequence first, the still capture follows from its callback
      PreshotFocusCallback preshotFocusCallback =
          new PreshotFocusCallback(this, shutter, raw, jpeg);
      CaptureRequest.Builder focusBuilder = null;
      try {
        CaptureRequest.Builder precaptureBuilder = null;
        if (manager.supportsReprocessing) {
          focusBuilder =
              cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_ZERO_SHUTTER_LAG);
          precaptureBuilder =
              cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_ZERO_SHUTTER_LAG);
        } else {
          focusBuilder =
              cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
          precaptureBuilder =
              cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        }
        // The precapture request gets PRESHOT_TRIGGER settings and the repeating request gets
        // plain preview settings. The repeating request is replaced first, so the START trigger
        // lands on a preview using focusCallback.
        manager.parameters.applyCaptureSettings(precaptureBuilder, CaptureType.PRESHOT_TRIGGER);
        manager.parameters.applyCaptureSettings(focusBuilder, CaptureType.PREVIEW);
        focusBuilder.addTarget(previewSurface);
        captureSession.setRepeatingRequest(
            focusBuilder.build(), focusCallback, manager.mHandler);

        precaptureBuilder
            .set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
        precaptureBuilder.addTarget(previewSurface);
        // PreshotFocusCallback holds the shutter, raw and JPEG callbacks, and the still capture
        // follows from it. If a CameraAccessException is thrown, it is only printed and no still
        // is taken.
        captureSession.capture(
            precaptureBuilder.build(), preshotFocusCallback, manager.mHandler);
      } catch (CameraAccessException e) {
        e.printStackTrace();
      }
    } else {
      // Reached when busy, in manual exposure, or when aeState is 2 without forced flash or
      // flashControlMode 1.
      captureStill(shutter, raw, jpeg);
    }
  }

  /**
   * Replaces the shared parameters. Without a preview texture nothing else happens. With one, the
   * session is rebuilt only when restartRequired is set, and the preview request is always sent
   * again.
   */
  @Override
  public final synchronized void setParameters(CameraParameters parameters) {
    manager.parameters = (Camera2Parameters) parameters;
    if (manager.previewTexture != null) {
      if (manager.DEBUG) Log.i("Camera2impl",
          "setParameters:" + manager.parameters.restartRequired);
      if (manager.parameters.restartRequired) {
        createSession();
      }
      manager.parameters.restartRequired = false;
      startSmoothZoom();
    }
  }

  /**
   * Unlike setParameters, this never rebuilds the session, even when restartRequired is set. It
   * only re-sends the preview request.
   */
  @Override
  public final void applyParameters(CameraParameters parameters) {
    manager.parameters = (Camera2Parameters) parameters;
    startSmoothZoom();
  }

  @TargetApi(Build.VERSION_CODES.M)
  @Override
  public final void cancelAutoFocus() {
    if (cameraDevice == null || captureSession == null) return;
    // Raised for the length of this call so that setAutoFocusCallback returns without starting a new
    // focus. The catch below keeps the decrement reached when CameraAccessException is thrown.
    manager.focusCancelsRunning++;
    if (manager.DEBUG) Log.i("Camera2impl", "cancelAutoFocus");
    CaptureRequest.Builder focusBuilderRedo = null;
    try {
      if (manager.supportsReprocessing) {
        focusBuilderRedo =
            cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_ZERO_SHUTTER_LAG);
        focusBuilderRedo.set(CaptureRequest.CONTROL_CAPTURE_INTENT,
            CaptureRequest.CONTROL_CAPTURE_INTENT_ZERO_SHUTTER_LAG);
      } else {
        focusBuilderRedo =
            cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        focusBuilderRedo.set(CaptureRequest.CONTROL_CAPTURE_INTENT,
            CaptureRequest.CONTROL_CAPTURE_INTENT_PREVIEW);
      }

      focusBuilderRedo.addTarget(previewSurface);

      // Only the parameters supply the AF trigger for the repeating request. The single request
      // that follows sets it to IDLE with AE locked.
      manager.parameters.applyCaptureSettings(focusBuilderRedo, CaptureType.PREVIEW);

      focusCallback.reset();
      if (!highSpeedSession) {
        captureSession.setRepeatingRequest(
            focusBuilderRedo.build(), focusCallback, manager.mHandler);
        focusBuilderRedo
            .set(CaptureRequest.CONTROL_AF_TRIGGER,
                CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        focusBuilderRedo.set(CaptureRequest.CONTROL_AE_LOCK, true);
        captureSession.capture(focusBuilderRedo.build(), focusCallback, manager.mHandler);
      } else {
        // A high-speed session takes three bursts: a repeating preview burst, a one-off CANCEL
        // burst, then a one-off IDLE burst with AE locked.
        List<CaptureRequest> list = ((CameraConstrainedHighSpeedCaptureSession)
            captureSession).createHighSpeedRequestList(focusBuilderRedo.build());
        captureSession.setRepeatingBurst(list, focusCallback, manager.mHandler);
        focusBuilderRedo.set(CaptureRequest.CONTROL_AF_TRIGGER,
            CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
        list = ((CameraConstrainedHighSpeedCaptureSession)
            captureSession).createHighSpeedRequestList(focusBuilderRedo.build());
        captureSession.captureBurst(list, focusCallback, manager.mHandler);
        focusBuilderRedo
            .set(CaptureRequest.CONTROL_AF_TRIGGER,
                CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        focusBuilderRedo.set(CaptureRequest.CONTROL_AE_LOCK, true);
        list = ((CameraConstrainedHighSpeedCaptureSession)
            captureSession).createHighSpeedRequestList(focusBuilderRedo.build());
        captureSession.captureBurst(list, focusCallback, manager.mHandler);
      }
    } catch (CameraAccessException e) {
      Log.e("Camera2impl", "Could not execute preview request.", e);
    }
    manager.focusCancelsRunning--;
  }

  /**
   * Overwrites the shared parameters with the defaults below instead of returning anything. No
   * request is sent, so they take effect on the next request built from them.
   */
  @Override
  public final void getSupportedParameters() {
    // Set saturation to normal
    manager.parameters.saturation = 0;
    // Set denoise mode to default
    manager.parameters.noiseReductionMode = CaptureRequest.NOISE_REDUCTION_MODE_OFF;
    // Set Quality to normal
    manager.parameters.jpegQuality = 85;
    // Set scene mode to 0
    manager.parameters.controlSceneMode = 0;
    // Set anti-antibanding to default
    manager.parameters.antibandingMode = 0;
    // Set special effects to none
    manager.parameters.effectMode = 0;
    // Set edge mode to off
    manager.parameters.edgeMode = CaptureRequest.EDGE_MODE_OFF;
    // Set white balance to auto
    manager.parameters.awbMode = CaptureRequest.CONTROL_AWB_MODE_AUTO;
    // Set exposure compensation to 0
    manager.parameters.exposureCompensation = 0;
    // Set AE metering region to default
    manager.parameters.aeRegions = new MeteringRectangle[] {Camera2ManagerImpl.zeroMetering};
    // Set AF metering region to default
    manager.parameters.afRegions = new MeteringRectangle[] {Camera2ManagerImpl.zeroMetering};
    // Set flash to off
    manager.parameters.flashControlMode = CaptureRequest.FLASH_MODE_OFF;
    // Set AE mode to on auto flash
    manager.parameters.aeMode = CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH;
    // Set max ae fps range to 30 fps
    manager.parameters.previewFpsMax = 30;
    // Set min ae fps range to 30 fps
    manager.parameters.previewFpsMin = 30;
    // Set manual iso to auto
    manager.parameters.iso = "auto";
    // Set manual exposure time to auto
    manager.parameters.shutter = "auto";
  }

  @Override
  public final Object getPreviewData() {
    return null;
  }

  /**
   * Sends the repeating preview request; startPreview and the parameter and face detection setters
   * all go through here. The record template and intent are used when there is an extra surface or
   * manager.previewing, unless manual exposure is on. For example, recording with auto exposure
   * uses TEMPLATE_RECORD, while manual exposure keeps TEMPLATE_PREVIEW.
   */
  @TargetApi(Build.VERSION_CODES.M)
  @Override
  public final synchronized void startSmoothZoom() {
    boolean usePreviewTemplate =
        !((extraSurface != null || manager.previewing) && !manager.parameters.isManualExposure());
    if (manager.DEBUG) Log.i("Camera2impl", "startPreview");
    // A previewState value of 2 means release is tearing down, so no request is sent. Without a
    // device there is nothing to build from.
    if (manager.previewState == 2 || cameraDevice == null) {
      return;
    }

    try {
      // Create the request used for preview
      CaptureRequest.Builder previewBuilder;
      if (usePreviewTemplate) {
        previewBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
      } else {
        previewBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
      }
      manager.parameters.applyCaptureSettings(previewBuilder, CaptureType.PREVIEW);
      previewBuilder
          .set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
      if (manager.supportsOis) {
        previewBuilder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE,
            manager.parameters.oisMode);
      }

      previewBuilder.addTarget(previewSurface);

      if (usePreviewTemplate) {
        previewBuilder.set(CaptureRequest.CONTROL_CAPTURE_INTENT,
            CaptureRequest.CONTROL_CAPTURE_INTENT_PREVIEW);
      } else {
        previewBuilder.set(CaptureRequest.CONTROL_CAPTURE_INTENT,
            CaptureRequest.CONTROL_CAPTURE_INTENT_VIDEO_RECORD);
      }

      // The extra surface is a target only when it is a session output, that is, when
      // manager.previewing is false.
      if (extraSurface != null && !manager.previewing) {
        previewBuilder.addTarget(extraSurface);
      }
      // previewState becomes 1 only when a session exists to take the request. Without one, the
      // built request is dropped.
      if (captureSession != null) {
        if (highSpeedSession) {
          List<CaptureRequest> list = ((CameraConstrainedHighSpeedCaptureSession) captureSession)
              .createHighSpeedRequestList(previewBuilder.build());
          captureSession.setRepeatingBurst(list, focusCallback, manager.mHandler);
        } else {
          captureSession.setRepeatingRequest(previewBuilder.build(), focusCallback, manager.mHandler);
        }
        manager.previewState = 1;
      }
    } catch (CameraAccessException e) {
      Log.w("Camera2impl", "Unable to start preview", e);
    }
  }

  @Override
  public final void stopSmoothZoom() {
    // No action needed
  }

  @Override
  public final void cancelSmoothZoom() {
    // No action needed
  }

  @Override
  public final CameraParameters getParameters() {
    // The parameters object is created on first use and shared through manager.parameters.
    if (manager.parameters == null) {
      manager.parameters = new Camera2Parameters(manager);
    }
    return manager.parameters;
  }

  @Override
  public final boolean enableShutterSound(boolean enable) {
    // Always returns false, whatever is passed in.
    return false;
  }

  @Override
  public final void lock() {
  }

  /**
   * Reloads the characteristics, asks for the device to open on mHandler, and waits up to 2 s.
   * Each of the three failures is logged and rethrown as a RuntimeException with no message or
   * cause, so the detail is only in the log.
   */
  @Override
  public final void reconnect() {
    try {
      manager.cameraCharacteristics =
          manager.cameraManager.getCameraCharacteristics(manager.cameraId);
      manager.cameraManager
          .openCamera(manager.cameraId, deviceStateCallback, manager.mHandler);
    } catch (CameraAccessException ex) {
      Log.e("Camera2impl",
          "CameraAccessException manager.openCamera failed: " + ex.getMessage());
      ex.printStackTrace();
      throw new RuntimeException();
    } catch (IllegalArgumentException ex) {
      Log.e("Camera2impl",
          "IllegalArgumentException manager.openCamera failed: " + ex.getMessage());
      ex.printStackTrace();
      throw new RuntimeException();
    } catch (SecurityException ex) {
      Log.e("Camera2impl",
          "SecurityException manager.openCamera failed: " + ex.getMessage());
      ex.printStackTrace();
      throw new RuntimeException();
    }

    waitForOpen();
  }

  @Override
  public final synchronized void release() {
    if (manager.DEBUG) Log.i("Camera2impl", "Release Camera");
    // Preview is stopped first, because stopPreview acts only while previewState is 1.
    if (manager.previewState == 1) {
      stopPreview();
    }
    // While previewState is 2, startSmoothZoom returns at once, so nothing restarts preview
    // during teardown.
    manager.previewState = 2;
    // The session is closed before the device that owns it, and the manager's preview is stopped
    // before the surface and texture are dropped.
    if(captureSession != null) captureSession.close();
    captureSession=null;
    if(cameraDevice != null) cameraDevice.close();
    cameraDevice=null;
    manager.stopPreview();
    if(previewSurface != null) {
      previewSurface.release();
      previewSurface = null;
    }
    manager.previewTexture=null;

    if(captureImageReader != null) {
      captureImageReader.close();
      captureImageReader=null;
    }
    // Taking and returning the single permit waits for any YUV burst in flight before the reader
    // is closed.
    if(zslImageReader != null) {
      try {
        zslSemaphore.acquire();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      zslSemaphore.release();
      zslImageReader.close();
      zslImageReader=null;
    }
    // previewState returns to 0 only here, once teardown has finished.
    manager.previewState = 0;
  }

  @Override
  public final void setDisplayOrientation(int degrees) {
    if (manager.DEBUG) Log.i("Camera2impl", "setDisplayOrientation:" + degrees);
    displayOrientation = degrees;
  }

  @Override
  public final void startFaceDetection() {
    // The flag is set before the preview request is rebuilt, so the new request is built with it
    // already in place.
    faceDetectionEnabled = true;
    startSmoothZoom();
  }

  @Override
  public final synchronized void startPreview() {
    startSmoothZoom();
  }

  @Override
  public final void stopFaceDetection() {
    faceDetectionEnabled = false;
    startSmoothZoom();
  }

  @Override
  public final synchronized void stopPreview() {
    // Does nothing unless preview is running (previewState 1).
    if (manager.previewState != 1) return;
    if (manager.DEBUG) Log.i("Camera2impl", "stopPreview");
    try {
      if (captureSession != null) {
        // sessionReady is closed before stopRepeating, and the wait that follows is for up to 5 s.
        // previewState becomes 0 even when there is no session. If stopRepeating throws,
        // previewState stays at 1.
        sessionReady.close();

        captureSession.stopRepeating();

        if (!sessionReady.block(5000)) {
          Log.i("Camera2impl", "stoppreview mSessionReady timed out");
        }
      }

      manager.previewState = 0;
    } catch (CameraAccessException e) {
      Log.e("Camera2impl", "Failed to close existing camera capture session", e);
    }
  }

  @Override
  public final void unlock() {
  }
}
