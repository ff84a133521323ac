/*
 * Passes each preview frame's bytes to the PreviewFrameListener, dropping the camera; requests 8
 * (buffered) and 24 (plain) install it.
 */
package com.solronia.camera;

import com.sec.android.seccamera.SecCamera;

final class PreviewFrameAdapter implements SecCamera.PreviewCallback {
	
	  final CameraMessageHandler handler;
	  final PreviewFrameListener frameListener;

  PreviewFrameAdapter(CameraMessageHandler handler, PreviewFrameListener frameListener)
  {
    this.handler = handler;
    this.frameListener = frameListener;
  }

  public final void onPreviewFrame(byte[] data, SecCamera camera)
  {
    this.frameListener.onPreviewFrame(data);
  }
}
