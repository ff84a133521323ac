/*
 * Runs when a press outlasts the tap timeout: switches the gesture to pie state 1, sends the down
 * to the pie and cancels it for the activity's views.
 */
package com.solronia.camera;

import android.os.Handler;
import android.os.Message;

final class GestureTimeoutHandler extends Handler
{
	final GestureController gesture;
	
  GestureTimeoutHandler(GestureController gesture) {
	  this.gesture = gesture;
  }

  @Override
  public final void handleMessage(Message message) {
    switch (message.what)
    {
    case 1:
      this.gesture.state = 1;
      this.gesture.sendDownToOverlay();
      this.gesture.dispatchCancelEvent(this.gesture.touchDownEvent);
      break;
    }
  }
}
