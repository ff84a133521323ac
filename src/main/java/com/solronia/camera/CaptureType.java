/*
 * Selects which kind of Camera2 request the settings are applied to.
 */
package com.solronia.camera;

/**
 * The kind of Camera2 request the capture settings are written for.
 */
public enum CaptureType {
    PREVIEW, CAPTURE, PRESHOT_TRIGGER
}
