/*
 * A single instance owns the SecCamera and the state it shares with CameraMessageHandler, which
 * runs camera requests on a HandlerThread started in the constructor. openCamera opens the device
 * on the caller's thread, builds the proxy and caches the flattened parameters.
 */
package com.solronia.camera;

import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;

import com.sec.android.seccamera.SecCamera;

import java.io.IOException;

public final class SecCameraManager
  implements CameraContext
{
  private static SecCameraManager instance = new SecCameraManager();
  Handler messageHandler;
  /**
   * Opened by CameraMessageHandler after each request that completes normally.
   */
  ConditionVariable idleCondition = new ConditionVariable();

  SecCamera camera;
  CameraManager.CameraProxy cameraProxy;
  ParametersWrapper parameterCache;
  String flattenedParameters;
  boolean shutterSoundEnabled;
  AutoFocusMoveCallback focusMoveCallback;
  boolean previewRunning = false;
  /**
   * Written by AutoFocusCallbackAdapter with each focus result.
   */
  int lastFocusResult = 0;

  long lastPreviewSwitchTime = 0L;
  IOException reconnectError;

  private SecCameraManager() {
    HandlerThread thread = new HandlerThread("Camera Handler Thread");
    thread.start();
    this.messageHandler = new CameraMessageHandler(this, thread.getLooper());
  }

  public static CameraManager getInstance() {
    return instance;
  }

  @Override
  public CameraManager.CameraProxy openCamera(int cameraId)
  {
    this.camera = SecCamera.open(cameraId);
    if (this.camera != null) {
      this.cameraProxy = new SecCameraProxy(this, (byte) 0);
      this.flattenedParameters = cameraProxy.getParameters().flatten();
      return this.cameraProxy;
    }
    // Returns null when SecCamera.open gives null; camera is then null as well.
    return null;
  }

  
}
