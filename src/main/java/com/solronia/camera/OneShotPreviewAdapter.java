/*
 * Passes the frame bytes from a one-shot SecCamera preview callback to the PreviewFrameListener,
 * dropping the camera; request 26 installs it.
 */
package com.solronia.camera;

import com.sec.android.seccamera.SecCamera;

final class OneShotPreviewAdapter
	implements SecCamera.PreviewCallback {
	
	  final CameraMessageHandler handler;
	  final PreviewFrameListener oneShotListener;

  OneShotPreviewAdapter(CameraMessageHandler handler, PreviewFrameListener listener)
  {
    this.handler = handler;
    this.oneShotListener = listener;
  }

  public final void onPreviewFrame(byte[] data, SecCamera camera)
  {
    this.oneShotListener.onPreviewFrame(data);
  }
}
