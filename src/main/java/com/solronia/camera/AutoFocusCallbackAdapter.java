package com.solronia.camera;

import android.os.Build;
import android.util.Log;

import com.sec.android.seccamera.SecCamera;

/**
 * This class implements {@link SecCamera.AutoFocusCallback} by
 * forwarding the focus results to the app's {@link AutoFocusCallback}
 * or, for continuous focus results, to the focus move callback.
 */
final class AutoFocusCallbackAdapter
  implements SecCamera.AutoFocusCallback
{
	final CameraMessageHandler handler;
	final AutoFocusCallback focusCallback;
	
  AutoFocusCallbackAdapter(CameraMessageHandler handler, AutoFocusCallback focusCallback)
  {
    this.handler = handler;
    this.focusCallback = focusCallback;
  }

  public final void onAutoFocus( int focusResult, SecCamera camera)
  {
    // On products starting m0, results above 1 shift down by one: 3 becomes 2 and 2 becomes 1.
    if (Build.PRODUCT.startsWith("m0") && focusResult > 1)
      focusResult--;

    Log.i("CameraManager", "onAutoFocus:" + focusResult);

    this.handler.manager.lastFocusResult = focusResult;
    // Results of 2 or more go to the move callback, true only for 2, and are dropped if none is
    // set. With focusMoveReportedAsAutoFocus and a move callback set they go to focusCallback as
    // not focused. Below 2, success means 1.
    if ( focusResult >= 2 &&
         (!DeviceQuirks.focusMoveReportedAsAutoFocus || this.handler.manager.focusMoveCallback == null) ) {
      if (this.handler.manager.focusMoveCallback != null)
        this.handler.manager.focusMoveCallback.onAutoFocusMoving(focusResult == 2);
    }
    else {
      this.focusCallback.onAutoFocus(focusResult == 1 );
    }
  }
}
