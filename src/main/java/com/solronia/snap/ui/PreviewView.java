package com.solronia.snap.ui;

/**
 * What a CameraBridge hands its host to show the camera: the live preview state
 * (CameraStateHolder) or a still placeholder (BitmapPreviewView).
 */
public abstract class PreviewView {
}
