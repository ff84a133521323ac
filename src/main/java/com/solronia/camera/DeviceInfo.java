/*
 * Process-wide device class, kept in a mutable static field that UI code reads.
 */
package com.solronia.camera;

/**
 * Device class; 3 marks devices where translucent decor stays off. 0 unless set.
 */
public final class DeviceInfo {
    public static int deviceType;
}
