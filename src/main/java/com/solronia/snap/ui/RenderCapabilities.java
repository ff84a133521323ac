package com.solronia.snap.ui;

/**
 * Rendering features of this device.
 */
public final class RenderCapabilities {
    /**
     * True when the GL renderer supports the advanced (shader) effects.
     */
    public static boolean advancedRendering = false;
}
