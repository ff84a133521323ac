/*
 * Parses EXIF from the JPEG bytes afresh on each call and reads one tag; a parse failure turns
 * into the default answer.
 */
package com.solronia.camera;

import com.solronia.snap.exif.ExifReader;

import java.io.IOException;

/**
 * EXIF look-ups on the bytes of a captured JPEG.
 */
final class ExifUtils {
    private ExifUtils() {
    }

    /** Rotation in degrees from the orientation tag; 0 when absent or unreadable. */
    static int getOrientation(byte[] jpeg) {
        ExifReader exif = read(jpeg);
        Integer o = exif == null ? null : exif.getTagIntValue(ExifReader.TAG_ORIENTATION);
        if (o == null) {
            return 0;
        }
        // Maps EXIF orientation codes to clockwise degrees: 6 gives 90, 3 gives 180, 8 gives 270,
        // and 1 or a mirrored code gives 0.
        switch (o) {
            case 6:
                return 90;
            case 3:
                return 180;
            case 8:
                return 270;
            default:
                return 0;
        }
    }

    /** Bit 0 of the Flash tag. */
    static boolean hasFlashFired(byte[] jpeg) {
        ExifReader exif = read(jpeg);
        Integer flash = exif == null ? null : exif.getTagIntValue(ExifReader.TAG_FLASH);
        // Flash value 0x19 has bit 0 set and counts as fired; 0x18 does not.
        return flash != null && (flash & 1) != 0;
    }

    private static ExifReader read(byte[] jpeg) {
        ExifReader exif = new ExifReader();
        try {
            exif.readExif(jpeg);
        } catch (IOException e) {
            return null;
        }
        return exif;
    }
}
