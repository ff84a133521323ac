/*
 * Converts each face from SecCamera into a new android.hardware.Camera.Face and passes the array,
 * in the same order, to the FaceListener. An empty input gives an empty array.
 */
package com.solronia.camera;

import com.sec.android.seccamera.SecCamera;

final class FaceDetectionAdapter
	implements SecCamera.FaceDetectionListener
{
	final CameraMessageHandler handler;
	final FaceListener faceListener;
	
	FaceDetectionAdapter(CameraMessageHandler handler, FaceListener listener)
	{
		this.handler = handler;
		this.faceListener = listener;
	}

	public final void onFaceDetection(SecCamera.Face[] detectedFaces, SecCamera camera)
	{
	  android.hardware.Camera.Face[] arrayOfFace = new android.hardware.Camera.Face[detectedFaces.length];
	  for (int i = 0; i < detectedFaces.length; i++) {
	    arrayOfFace[i] = new android.hardware.Camera.Face();
	    arrayOfFace[i].id = detectedFaces[i].id;
	    arrayOfFace[i].leftEye = detectedFaces[i].leftEye;
	    arrayOfFace[i].rightEye = detectedFaces[i].rightEye;
	    arrayOfFace[i].mouth = detectedFaces[i].mouth;
	    // The rect and the eye and mouth fields are assigned by reference, so both face arrays
	    // share those objects.
	    arrayOfFace[i].rect = detectedFaces[i].rect;
	    arrayOfFace[i].score = detectedFaces[i].score;
	  }
	  this.faceListener.onFacesDetected(arrayOfFace);
	}
}
