/*
 * Feature flags that callers test before using optional features. The platform ones compare the
 * SDK level once when the class loads; the rest are fixed for the build.
 */
package com.solronia.snap.common;

import android.os.Build;

/**
 * What this build and the platform offer.
 */
public final class BuildFlags {
    /** MediaStore has width and height columns. */
    public static final boolean HAS_MEDIA_DIMENSIONS = Build.VERSION.SDK_INT >= 16;
    /**
     * True on API level 11 or later.
     */
    public static final boolean HAS_CAMCORDER_PROFILE = Build.VERSION.SDK_INT >= 11;
    public static final boolean HAS_TIME_LAPSE = Build.VERSION.SDK_INT >= 11;
    /** WindowManager.LayoutParams.rotationAnimation exists. */
    public static final boolean HAS_ROTATION_ANIMATION = Build.VERSION.SDK_INT >= 18;
    /**
     * These are compile-time constants, which Java inlines into callers, so changing one needs
     * those callers recompiled.
     */
    public static final boolean HAS_PANORAMA = true;
    public static final boolean HAS_CAPTURE_ANIMATION = true;
    public static final boolean HAS_RECORDING_PREVIEW = true;
    /** The camera stops its preview after a capture, so it is started again. */
    public static final boolean RESTART_PREVIEW_ON_CAPTURE = true;
    public static final boolean HAS_LIVE_PREVIEW = true;
    /** A build without a camera device behind the preview. */
    public static final boolean isStubBuild = false;

    private BuildFlags() {
    }
}
