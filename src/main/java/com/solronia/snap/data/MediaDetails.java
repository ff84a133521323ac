/*
 * Collects an item's details in a map keyed by the INDEX_ constants, and iterates them in
 * ascending key order because the map is a TreeMap. extractExifInfo fills the camera keys, all in
 * the 100 range, by looking up each ExifInterface attribute listed in EXIF_TAGS and storing its
 * text. Callers add the other details through addDetail and read any of them back with getDetail.
 */
package com.solronia.snap.data;

import android.media.ExifInterface;
import android.util.Log;

import java.io.IOException;
import java.util.TreeMap;

/**
 * An item's details by key, in key order.
 */
public class MediaDetails {
    public static final int INDEX_TITLE = 1;
    public static final int INDEX_DATETIME = 3;
    public static final int INDEX_LOCATION = 4;
    public static final int INDEX_WIDTH = 5;
    public static final int INDEX_HEIGHT = 6;
    public static final int INDEX_ORIENTATION = 7;
    public static final int INDEX_MIMETYPE = 9;
    public static final int INDEX_SIZE = 10;
    public static final int INDEX_MAKE = 100;
    public static final int INDEX_MODEL = 101;
    public static final int INDEX_FLASH = 102;
    public static final int INDEX_FOCAL_LENGTH = 103;
    public static final int INDEX_WHITE_BALANCE = 104;
    public static final int INDEX_APERTURE = 105;
    public static final int INDEX_EXPOSURE_TIME = 107;
    public static final int INDEX_ISO = 108;
    public static final int INDEX_PATH = 200;

    /**
     * Pairs an ExifInterface attribute name with the detail key its value is stored under;
     * extractExifInfo walks these rows in order.
     */
    private static final Object[][] EXIF_TAGS = {
            {ExifInterface.TAG_MAKE, INDEX_MAKE},
            {ExifInterface.TAG_MODEL, INDEX_MODEL},
            {ExifInterface.TAG_FLASH, INDEX_FLASH},
            {ExifInterface.TAG_FOCAL_LENGTH, INDEX_FOCAL_LENGTH},
            {ExifInterface.TAG_WHITE_BALANCE, INDEX_WHITE_BALANCE},
            {ExifInterface.TAG_F_NUMBER, INDEX_APERTURE},
            {ExifInterface.TAG_EXPOSURE_TIME, INDEX_EXPOSURE_TIME},
            {ExifInterface.TAG_ISO_SPEED_RATINGS, INDEX_ISO},
    };

    private final TreeMap<Integer, Object> details = new TreeMap<Integer, Object>();

    public void addDetail(int index, Object value) {
        // A second value for the same key replaces the first.
        details.put(index, value);
    }

    public Object getDetail(int index) {
        // Null when the key was never added, which includes an EXIF field the file lacked.
        return details.get(index);
    }

    /**
     * Adds the camera's EXIF fields that the file holds; an unreadable file adds none.
     */
    public static void extractExifInfo(MediaDetails details, String filePath) {
        try {
            ExifInterface exif = new ExifInterface(filePath);
            for (Object[] tag : EXIF_TAGS) {
                // The value is stored as the attribute's string and is not parsed into a number.
                String value = exif.getAttribute((String) tag[0]);
                if (value != null) {
                    details.addDetail((Integer) tag[1], value);
                }
            }
        } catch (IOException e) {
            Log.w("MediaDetails", "cannot read exif: " + filePath, e);
        }
    }
}
