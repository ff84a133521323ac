/*
 * Exposes the generated CameraPreference attribute array under a fixed class for the preference
 * code to read.
 */
package com.solronia.snap;

/**
 * Attribute arrays read by the camera preference classes. Index 0 of CameraPreference is the key.
 */
public final class Styleable {
    public static final int[] CameraPreference = R.styleable.CameraPreference;

    private Styleable() {
    }
}
