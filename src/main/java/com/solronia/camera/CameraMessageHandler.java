/*
 * Executes camera requests, each picked by message.what, on the handler's looper thread against
 * the manager's SecCamera. App listeners are wrapped in SecCamera callback adapters that keep a
 * reference to this handler. All shared state lives in SecCameraManager: the camera and proxy, the
 * preview flag and last switch time, the focus move callback, cached parameters and the reconnect
 * error. A request that breaks out of the switch opens the manager's idleCondition. Any
 * RuntimeException that escapes releases the camera (except on request 1), clears camera and
 * proxy, and is rethrown without opening it.
 */
package com.solronia.camera;

import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Runs the camera requests posted as messages on the camera handler thread.
 * Requests that return early do not signal the manager's idle condition.
 */
final class CameraMessageHandler extends Handler
{
	final SecCameraManager manager;
	
	CameraMessageHandler(SecCameraManager manager, Looper looper)
	{
	  super(looper);
	  this.manager = manager;
	}
	
	@Override
	public final void handleMessage(Message message)
	{
	  try {
		  boolean soundEnabled = false;
		  switch (message.what)
		  {
		  // Autofocus failures are caught and logged here, so they never reach the outer catch
		  // that would release the camera.
		  case 10:
		    try {
		      AutoFocusCallback autoFocusCallbackListener = (AutoFocusCallback)message.obj;
		      if (autoFocusCallbackListener != null)
		        manager.camera.autoFocus(new AutoFocusCallbackAdapter(this, autoFocusCallbackListener));
		      else {
		        // A null listener is passed on as null rather than wrapped.
		        manager.camera.autoFocus(null);
		      }
		    }
		    catch (RuntimeException e) {
		      Log.i("CameraManager", "autoFocus Failed");
		    }
		    break;
		  case 25:
		    // An arg1 of 1 asks for sound on; any other value asks for off.
		    if (message.arg1 == 1)
		      soundEnabled = true;
		    // The field stores what enableShutterSound returns, not the requested value.
		    manager.shutterSoundEnabled = manager.camera.enableShutterSound(soundEnabled);
		    break;
		  case 1:
		    manager.camera.release();
		    // Clearing both references marks the camera closed; the outer catch tests
		    // manager.camera before releasing again.
		    manager.camera = null;
		    manager.cameraProxy = null;
		    break;
		  case 2:
		    // Cleared before each attempt, so afterwards the field holds only this attempt's
		    // IOException, or null on success.
		    manager.reconnectError = null;
		    try {
		      manager.camera.reconnect();
		    } catch (IOException e1) {
		      manager.reconnectError = e1;
		    }
		    break;
		  case 3:
		    manager.camera.unlock();
		    break;
		  case 4:
		    manager.camera.lock();
		    break;
		  case 5:
		    try {
		      manager.camera.setPreviewTexture((SurfaceTexture)message.obj);
		    } catch (IOException e) {
		      // The IOException is rethrown unchecked, so the outer catch releases the camera.
		      throw new RuntimeException(e);
		    }
		    return;
		  case 11:
		    manager.camera.cancelAutoFocus();
		    break;
		  case 12:
		    // Stored before the camera callbacks are installed; AutoFocusCallbackAdapter reads it
		    // when routing focus results of 2 or more.
		    manager.focusMoveCallback = (AutoFocusMoveCallback)message.obj;
		    if (manager.focusMoveCallback != null) {
		      manager.camera.setAutoFocusMoveCallback(new AutoFocusMoveAdapter(this));
		      try {
		        // A failure of setAutoFocusCb is swallowed and the move callback set just above
		        // stays installed.
		        manager.camera.setAutoFocusCb(new AutoFocusCbAdapter(this)); 
				} catch (Exception e) {
			}
		    } else {
		      manager.camera.setAutoFocusMoveCallback(null);
		      manager.camera.setAutoFocusCb(null);
		    }
		    break;
		  case 6:
		    // Under 50 ms since the last start or stop this only logs; the start still goes ahead.
		    if (System.currentTimeMillis() - manager.lastPreviewSwitchTime < 50L)
		    {
		      Log.i("CameraManager", "Switching preview too fast..wait");
		    }

		    // The flag becomes true only after startPreview succeeds; a failure reports code 3 and
		    // keeps the camera open, because the exception is caught here.
		    manager.previewRunning = false;
		    try {
		        manager.camera.startPreview();
		        manager.previewRunning = true;
		        manager.lastPreviewSwitchTime = System.currentTimeMillis();
		    } catch (RuntimeException e) {
		        ErrorReporter.reportError(3);
		    }
		    return;
		  case 7:
		    if (System.currentTimeMillis() - manager.lastPreviewSwitchTime < 50L)
		    {
		      Log.i("CameraManager", "Switching preview too fast..wait");
		    }

		    // If stopPreview throws, the flag stays false and the outer catch releases the camera.
		    manager.previewRunning = false;
		    manager.camera.stopPreview();
		    manager.lastPreviewSwitchTime = System.currentTimeMillis();
		    break;
		  case 13:
		    // Example: on SDK 10 with the preview running the request is dropped; on SDK 14 or
		    // higher it is always applied.
		    if ( !manager.previewRunning || Build.VERSION.SDK_INT >= 14 )
		        manager.camera.setDisplayOrientation(message.arg1);
		    break;
		  case 9:
		    manager.camera.addCallbackBuffer((byte[])message.obj);
		    break;
		  case 8:
		    PreviewFrameListener bufferFrameListener = (PreviewFrameListener)message.obj;
		    if (bufferFrameListener != null) {
		      manager.camera.setPreviewCallbackWithBuffer(new PreviewFrameAdapter(this, bufferFrameListener));
		    } else {
		      manager.camera.setPreviewCallbackWithBuffer(null);
		    }
		    break;
		  // Same start as request 6 without the timing log, and it breaks, so the idle condition
		  // is opened.
		  case 28:
		    manager.previewRunning = false;
		    try {
		        manager.camera.startPreview();
		        manager.previewRunning = true;
		        manager.lastPreviewSwitchTime = System.currentTimeMillis();
		    } catch (RuntimeException e) {
		        ErrorReporter.reportError(3);
		    }
		    break;
		  case 22:
		    // Does nothing but still opens the idle condition.
		    break;
		  case 23:
		    SurfaceHolder holder = (SurfaceHolder)message.obj;
		    try
		    {
		      manager.camera.setPreviewDisplay(holder);
		    }
		    catch (IOException e)
		    {
		      throw new RuntimeException(e);
		    }
		    return;
		  case 24:
		    PreviewFrameListener frameListener = (PreviewFrameListener)message.obj;
		    if (frameListener != null) {
		      manager.camera.setPreviewCallback(new PreviewFrameAdapter(this, frameListener));
		    } else {
		      manager.camera.setPreviewCallback(null);
		    }
		    break;
		  case 26:
		    PreviewFrameListener oneShotListener = (PreviewFrameListener)message.obj;
		    if (oneShotListener != null) {
		      manager.camera.setOneShotPreviewCallback(new OneShotPreviewAdapter(this, oneShotListener));
		    } else {
		      manager.camera.setOneShotPreviewCallback(null);
		    }
		    break;
		  case 14:
		    ZoomListener zoomListener = (ZoomListener)message.obj;
		    if (zoomListener != null) {
		      // The adapter gets the listener: the looper recycles the message after this call.
		      manager.camera.setZoomChangeListener(new ZoomChangeAdapter(this, zoomListener));
		    } else {
		      manager.camera.setZoomChangeListener(null);
		    }
		    break;
		  case 15:
		    FaceListener faceListener = (FaceListener)message.obj;
		    if (faceListener != null) {
		      manager.camera.setFaceDetectionListener(new FaceDetectionAdapter(this, faceListener));
		    } else {
		      manager.camera.setFaceDetectionListener(null);
		    }
		    break;
		  case 16:
		    manager.camera.startFaceDetection();
		    break;
		  case 17:
		    manager.camera.stopFaceDetection();
		    break;
		  case 18:
		    ErrorListener errorListener = (ErrorListener)message.obj;
		    manager.camera.setErrorCallback(new ErrorCallbackAdapter(this, errorListener));
		    break;
		  case 19:
		    ParametersWrapper params = (ParametersWrapper)message.obj;
		    // Parameter failures report code 2 and are not rethrown, so the camera stays open.
		    try {
		      manager.camera.setParameters(params.mParameters);
		    } catch (RuntimeException e) {
		    	ErrorReporter.reportError(2);
		    }
		    break;
		  case 21:
		    params = (ParametersWrapper)message.obj;
		    try {
		      manager.camera.setParameters(params.mParameters);
		    } catch (RuntimeException e) {
		      ErrorReporter.reportError(2);
		    }
		    return;
		  case 20:
		    // The cache is created on first use and reused afterwards.
		    if (manager.parameterCache == null)
		      manager.parameterCache = new ParametersWrapper(manager, (byte) 0);
		    try {
		      // The break inside the try leaves the switch on success; on failure code 4 is
		      // reported and the cache keeps its previous mParameters.
		      manager.parameterCache.mParameters = manager.camera.getParameters(); break; } catch (RuntimeException e) {
					ErrorReporter.reportError(4);
		    }
		    break;
		  default:
		    // An unknown code reaches the outer catch, which releases the camera.
		    throw new RuntimeException("Invalid CameraProxy message=" + message.what);
		  }
		}
		catch (RuntimeException e)
		{
		  // A failing release request is not retried. Errors from this release are only logged, so
		  // the original exception is still the one rethrown.
		  if ((message.what != 1) && (manager.camera != null)) {
		    try { manager.camera.release(); } catch (Exception ex) { Log.e("CameraManager", "Fail to release the camera."); }
		    manager.camera = null;
		    manager.cameraProxy = null;
		  }
		  throw e;
		}
	
	  this.manager.idleCondition.open();
	}
}
