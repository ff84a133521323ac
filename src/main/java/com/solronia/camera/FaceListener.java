/*
 * Callback that receives preview faces already converted to Camera1 Face objects.
 */
package com.solronia.camera;

import android.hardware.Camera;

/**
 * Receives the faces found in the preview.
 */
public interface FaceListener {
    void onFacesDetected(Camera.Face[] faces);
}
