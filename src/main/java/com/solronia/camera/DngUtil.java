/*
 * writeDng looks up the buffer length in rawLayouts to get width, height and row stride, builds
 * the tag directory with IfdBuilder and writes it, then writes each packed row unpacked into
 * 16-bit samples directly after it. decodeDng walks the 12-byte entries of the first directory,
 * keeping only the AsShotNeutral, strip, size and CFA values it needs. It then reads two sensor
 * rows at a time and white-balances each 2x2 Bayer block into one pixel, passing it through a
 * gamma lookup table. The static variant, changed through setVariant, decides which CFA pattern
 * every later writeDng call records.
 */
package com.solronia.camera;

import android.graphics.Bitmap;
import android.util.Log;

import com.solronia.snap.util.IoUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Writes raw sensor frames (10-bit samples, four pixels packed into five
 * bytes) as DNG files with 16-bit samples, and decodes such files into
 * preview bitmaps.
 */
public final class DngUtil {

    // Tag ids
    private static final int TAG_SubfileType = 254;
    private static final int TAG_ImageWidth = 256;
    private static final int TAG_ImageLength = 257;
    private static final int TAG_BitsPerSample = 258;
    private static final int TAG_Compression = 259;
    private static final int TAG_PhotometricInterpretation = 262;
    private static final int TAG_ImageDescription = 270;
    private static final int TAG_Make = 271;
    private static final int TAG_Model = 272;
    private static final int TAG_StripOffsets = 273;
    private static final int TAG_Orientation = 274;
    private static final int TAG_SamplesPerPixel = 277;
    private static final int TAG_RowsPerStrip = 278;
    private static final int TAG_StripByteCounts = 279;
    private static final int TAG_PlanarConfiguration = 284;
    private static final int TAG_Software = 305;
    private static final int TAG_CFARepeatPatternDim = 33421;
    private static final int TAG_CFAPattern = 33422;
    private static final int TAG_ISOSpeedRatings = 34855;
    private static final int TAG_DNGVersion = 50706;
    private static final int TAG_DNGBackwardVersion = 50707;
    private static final int TAG_UniqueCameraModel = 50708;
    private static final int TAG_BlackLevel = 50714;
    private static final int TAG_WhiteLevel = 50717;
    private static final int TAG_ColorMatrix1 = 50721;
    private static final int TAG_ColorMatrix2 = 50722;
    private static final int TAG_AsShotNeutral = 50728;
    private static final int TAG_CalibrationIlluminant1 = 50778;
    private static final int TAG_CalibrationIlluminant2 = 50779;
    private static final int TAG_ForwardMatrix1 = 50964;
    private static final int TAG_ForwardMatrix2 = 50965;

    /**
     * Chooses the CFA pattern writeDng records: 2 selects 0,1,1,2, and any other value, including
     * this default, selects 2,1,1,0.
     */
    private static int variant = 1;

    /**
     * Nine values, three per row, written as signed rationals under ColorMatrix2; decodeDng only
     * looks for ColorMatrix1.
     */
    private static final float[] colorMatrix2 = new float[] {
            0.9218607f, 0.026396751f, -0.11104965f,
            -0.33314323f, 1.179348f, 0.12609386f,
            -0.054322243f, 0.23197842f, 0.2338543f
    };

    /**
     * Written under ColorMatrix1; decodeDng reads this matrix back but does not apply it.
     */
    private static final float[] colorMatrix1 = new float[] {
            0.60532856f, 0.01733303f, -0.07291889f,
            -0.33314323f, 1.179348f, 0.12609386f,
            -0.085347176f, 0.36446285f, 0.36741066f
    };

    /**
     * Passed to addRationals; decodeDng turns each neutral value it finds under AsShotNeutral into
     * its inverse as a gain, so green 0.613 becomes about 1.63 and red 0.357 about 2.80.
     */
    private static final float[] asShotNeutral = new float[] {
            0.35664463f, 0.61340141f, 0.34681511f
    };

    /**
     * Known raw buffer sizes with their width, height and row stride
     * (a stride of 0 is computed from the width).
     */
    public static final int[][] rawLayouts = {
            {16224256, 4208, 3082, 5264},
            {2969600, 1976, 1200, 2472},
            {16424960, 4208, 3120, 5264},
            {6299648, 2592, 1944, 3240},
            {2658304, 1936, 1096, 2424},
            {16473600, 4224, 3120, 5280},
            {9990144, 2040, 2448, 4080},
            {16560128, 4208, 3120, 0},
            {19906560, 4608, 3456, 0},
    };


    /**
     * Decodes a DNG written by writeDng into a half-size bitmap; returns null
     * on error.
     */
    public static Bitmap decodeDng(String path) {
        // Declared outside the try so the finally block can close it whichever way the method
        // exits.
        RandomAccessFile in = null;

        try {
            byte[] tmp = new byte[256];

            in = new RandomAccessFile(path, "r");
            // skip the header, then read the tag count of the first IFD
            in.read(tmp, 0, 8);
            // The directory is taken to begin at byte 8, right after the header, and every field
            // is parsed little-endian with readShort and readInt.
            in.read(tmp, 0, 2);

            // Each of these stays 0 when its tag is absent: a zero wbOffset or ccmOffset skips
            // that block, and a zero width makes createBitmap throw, which the catch turns into
            // null.
            int cfaPattern = 0;
            int tagCnt = readShort(tmp);
            int tagCur = 0;
            int width = 0;
            int height = 0;
            int wbOffset = 0;
            int ccmOffset = 0;
            int stripOffset = 0;
            int stripCount = 0;

            while (tagCur < tagCnt) {
                // Each entry is 12 bytes: tag at 0, type at 2, count at 4, and at 8 either the
                // value itself or the file offset of the values, so width and height come out as
                // numbers and the rational tags as offsets.
                in.read(tmp, 0, 12);

                int tagId = readShort(tmp);
                switch (tagId) {
                    case TAG_ColorMatrix1:
                        ccmOffset = readInt(tmp, 8);
                        break;
                    case TAG_AsShotNeutral:
                        wbOffset = readInt(tmp, 8);
                        break;
                    case TAG_ImageWidth:
                        width = readInt(tmp, 8);
                        break;
                    case TAG_ImageLength:
                        height = readInt(tmp, 8);
                        break;
                    case TAG_StripOffsets:
                        // With more than one strip, the value at 8 is the offset of an array of
                        // strip offsets rather than of the pixel data.
                        stripCount = readInt(tmp, 4);
                        stripOffset = readInt(tmp, 8);
                        break;
                    case TAG_CFAPattern:
                        cfaPattern = readInt(tmp, 8);
                        break;
                    // Recognised and ignored, so the preview is never rotated.
                    case TAG_Orientation:
                        break;
                    case TAG_ForwardMatrix1:
                        break;
                    case TAG_ForwardMatrix2:
                        break;
                }
                tagCur++;
            }

            // One output pixel per 2x2 Bayer block: a 4208x3120 frame gives a 2104x1560 bitmap.
            Bitmap mBitmap = Bitmap
                    .createBitmap(width / 2, height / 2, Bitmap.Config.ARGB_8888);

            // the color matrix is read (transposed) but not applied
            int i_r00 = (256 << 8);
            int i_r01 = 0;
            int i_r02 = 0;
            int i_r10 = 0;
            int i_r11 = (256 << 8);
            int i_r12 = 0;
            int i_r20 = 0;
            int i_r21 = 0;
            int i_r22 = (256 << 8);

            // Matrix entries are kept as 16.16 fixed point, where 1.0 is 65536 and 0.5 becomes
            // 32768.
            if (ccmOffset > 0) {
                in.seek(ccmOffset);
                for (int i = 0; i < 9; i++) {
                    in.read(tmp, 0, 8);
                    int numerator = readInt(tmp, 0);
                    int denominator = readInt(tmp, 4);
                    float mat = (float) numerator / (float) denominator;
                    switch (i) {
                        case 0:
                            i_r00 = (int) (mat * 256 * 256);
                            break;
                        case 1:
                            i_r10 = (int) (mat * 256 * 256);
                            break;
                        case 2:
                            i_r20 = (int) (mat * 256 * 256);
                            break;
                        case 3:
                            i_r01 = (int) (mat * 256 * 256);
                            break;
                        case 4:
                            i_r11 = (int) (mat * 256 * 256);
                            break;
                        case 5:
                            i_r21 = (int) (mat * 256 * 256);
                            break;
                        case 6:
                            i_r02 = (int) (mat * 256 * 256);
                            break;
                        case 7:
                            i_r12 = (int) (mat * 256 * 256);
                            break;
                        case 8:
                            i_r22 = (int) (mat * 256 * 256);
                            break;
                    }
                }
            }

            // Maps a 10-bit level to an 8-bit display value by subtracting 64, dividing by 960,
            // clamping to 0..1, raising to 1/2.2 and scaling by 255; level 304 gives 0.25, then
            // about 0.533, then 135, and levels up to 64 give 0.
            int[] gamt = new int[1024];
            for (int i = 0; i < 1024; i++) {
                float v0 = (i - 64) / 960.0f;
                if (v0 < 0) {
                    v0 = 0.0f;
                }
                if (v0 > 1) {
                    v0 = 1;
                }
                double pow = (255 * Math.pow(v0, (1 / 2.2f)));
                int gval = (int) pow;
                gamt[i] = gval;
            }

            // Per-channel gains in 16.16 fixed point, 1.0 by default; a neutral value of 0.5
            // yields 0x20000, a gain of 2.
            int g_r = 0x10000;
            int g_g = 0x10000;
            int g_b = 0x10000;
            if (wbOffset > 0) {
                in.seek(wbOffset);
                for (int i = 0; i < 3; i++) {
                    in.read(tmp, 0, 8);
                    int numerator = readInt(tmp, 0);
                    int denominator = readInt(tmp, 4);
                    // the gain is the inverse of the neutral value
                    float mat = denominator / (float) numerator;
                    switch (i) {
                        case 0:
                            g_r = (int) (0x10000 * mat);
                            break;
                        case 1:
                            g_g = (int) (0x10000 * mat);
                            break;
                        case 2:
                            g_b = (int) (0x10000 * mat);
                            break;
                    }
                }
            }

            int greenOffset, secondGreenOffset;
            int r, g, b;

            if (stripCount > 1) {
                // several strips: use the first strip offset
                in.seek(stripOffset);
                in.read(tmp, 0, 4);
                stripOffset = readInt(tmp, 0);
            }

            in.seek(stripOffset);

            // Holds two sensor rows of 16-bit samples, width * 2 bytes each, so the second row's
            // bytes start at width * 2.
            byte[] buf = new byte[width * 4];
            int[] clr = new int[width];

            int redOffset, blueOffset;
            // 0x2010100 is the bytes 0,1,1,2 read little-endian, the pattern writeDng records for
            // variant 2; 0x1020001 is 1,0,2,1; anything else, including the default 2,1,1,0, takes
            // the last branch.
            if (cfaPattern == 0x2010100) {
                // redOffset locates red, blueOffset blue, and greenOffset and secondGreenOffset the
                // two greens. All are byte offsets into buf, and offsets from width * 2 on fall in
                // the second row.
                redOffset = 0;
                blueOffset = (width * 2) + 2;
                greenOffset = 2;
                secondGreenOffset = width * 2;
            } else if (cfaPattern == 0x1020001) {
                // Green leads the top row with red beside it, and blue leads the lower row.
                redOffset = 2;
                blueOffset = (width * 2);
                greenOffset = 0;
                secondGreenOffset = (width * 2) + 2;
            } else {
                // Blue leads the top row and red sits second on the lower row.
                redOffset = (width * 2) + 2;
                blueOffset = 0;
                greenOffset = 2;
                secondGreenOffset = width * 2;
            }

            for (int y = 0; y < height / 2; y++) {
                in.read(buf, 0, width * 4);
                for (int x = 0; x < (width / 2); x++) {
                    // Adding x * 4 moves two 16-bit samples, one Bayer block, along each row; each
                    // sample is assembled little-endian from two bytes.
                    int bl = blueOffset + x * 4;
                    int b0 = (buf[bl] & 0xFF) | ((buf[bl + 1] & 0xFF) << 8);

                    int gl = greenOffset + x * 4;
                    int g0 = (buf[gl] & 0xFF) | ((buf[gl + 1] & 0xFF) << 8);
                    int gl2 = secondGreenOffset + x * 4;
                    int g1 = (buf[gl2] & 0xFF) | ((buf[gl2 + 1] & 0xFF) << 8);
                    int rl = redOffset + x * 4;
                    int r0 = (buf[rl] & 0xFF) | ((buf[rl + 1] & 0xFF) << 8);

                    // black level
                    b0 -= 32;
                    // Summing both greens before removing 64 and halving takes 32 from each green,
                    // as from red and blue: greens 100 and 120 give (220 - 64) >> 1 = 78.
                    g0 += g1;
                    g0 -= 64;
                    g0 >>= 1;
                    r0 -= 32;
                    // The 16.16 gain product is shifted down 16 bits: r0 = 500 with gain 0x20000
                    // gives 1000.
                    r = ((r0 * g_r) >> 16);
                    g = ((g0 * g_g) >> 16);
                    b = ((b0 * g_b) >> 16);

                    // Clamping to 0..1023 keeps each value a valid gamt index; a gain above 1 or a
                    // sample under the subtracted offset would otherwise index past either end.
                    if (r > 1023) {
                        r = 1023;
                    }
                    if (g > 1023) {
                        g = 1023;
                    }
                    if (b > 1023) {
                        b = 1023;
                    }

                    if (r < 0) {
                        r = 0;
                    }
                    if (g < 0) {
                        g = 0;
                    }
                    if (b < 0) {
                        b = 0;
                    }

                    int rp = (gamt[r]);
                    int gp = (gamt[g]);
                    int bp = (gamt[b]);

                    // Opaque alpha with 8-bit red, green and blue channels.
                    clr[x] = 0xFF000000 | (rp << 16) | (gp << 8) | bp;
                }
                // Stores one bitmap row at a time from clr, which is reused for every row.
                mBitmap.setPixels(clr, 0, width / 2, 0, y, width / 2, 1);
            }

            return mBitmap;
        } catch (Exception e) {
            Log.w("SnapDng", e);
            return null;
        } finally {
            IoUtils.closeSilently(in);
        }
    }

    /**
     * Takes effect on every later writeDng call, since variant is shared static state.
     */
    public static void setVariant(int v) {
        variant = v;
    }

    /**
     * OutputStream.write keeps only the low 8 bits, so this emits the value little-endian: 0x1234
     * becomes 0x34 then 0x12.
     */
    public static void writeShort(OutputStream out, int value) throws IOException {
        out.write(value >> Byte.SIZE * 0);
        out.write(value >> Byte.SIZE * 1);
    }

    /**
     * Writes the buffer as a DNG if its length matches a known layout;
     * returns false otherwise.
     */
    public synchronized static boolean writeDng(OutputStream out, byte[] buffer, int rotation)
            throws IOException {
        // These stay 0 unless a layout matches; width still 0 after the loop means no match.
        int width = 0;
        int height = 0;
        int stride = 0;

        Log.i("SnapDng", "writeDNG:" + buffer.length);
        // The first layout whose byte count equals buffer.length exactly is used.
        for (int[] formats : rawLayouts) {
            if (formats[0] == buffer.length) {
                width = formats[1];
                height = formats[2];
                stride = formats[3];
                if (stride == 0) {
                    // packed row length (5 bytes per 4 pixels),
                    // rounded up to a multiple of 8 bytes
                    int packedWidth = (-(width * -5 >> 5));
                    stride = packedWidth << 3;
                }
                break;
            }
        }

        if (width == 0) {
            return false;
        }

        IfdBuilder mainIfd = new IfdBuilder();
        mainIfd.addLong(TAG_SubfileType, 0);
        mainIfd.addLong(TAG_ImageWidth, width);
        mainIfd.addLong(TAG_ImageLength, height);
        mainIfd.addShort(TAG_BitsPerSample, 16);
        // 0x8023 is the TIFF/EP CFA photometric interpretation, marking the samples as a colour
        // filter mosaic described by the CFA tags.
        mainIfd.addShort(TAG_PhotometricInterpretation, 0x8023);
        mainIfd.addShort(TAG_Compression, 1);
        mainIfd.addShort(TAG_SamplesPerPixel, 1);
       // Rotation in degrees maps to TIFF orientation codes; any other value writes no Orientation
       // tag.
       switch (rotation) {
            case 0:
                mainIfd.addShort(TAG_Orientation, 1);
                break;
            case 90:
                mainIfd.addShort(TAG_Orientation, 6);
                break;
            case 180:
                mainIfd.addShort(TAG_Orientation, 3);
                break;
            case 270:
                mainIfd.addShort(TAG_Orientation, 8);
                break;
       }
        mainIfd.addAscii(TAG_Software, "Snap Camera HDR");
        mainIfd.addAscii(TAG_Make, "Snap");
        mainIfd.addAscii(TAG_Model, "Unknown");
        mainIfd.addAscii(TAG_UniqueCameraModel, "SnapCamera");
        mainIfd.addAscii(TAG_ImageDescription, "none");
        mainIfd.addShort(TAG_PlanarConfiguration, 1);
        int[] versionNum = {1, 3, 0, 0};
        mainIfd.addBytes(TAG_DNGVersion, (versionNum));
        int[] versionBackwardNum = {1, 1, 0, 0};
        mainIfd.addBytes(TAG_DNGBackwardVersion, (versionBackwardNum));
        mainIfd.addShort(TAG_CalibrationIlluminant1, 21);
        mainIfd.addShort(TAG_CalibrationIlluminant2, 17);
        // The default pattern 2,1,1,0 matches neither pattern decodeDng tests for, so such files
        // decode through its last branch.
        if (variant == 2) {
            int[] cfaNum = {0, 1, 1, 2};
            mainIfd.addBytes(TAG_CFAPattern, (cfaNum));
        } else {
            int[] cfaNum = {2, 1, 1, 0};
            mainIfd.addBytes(TAG_CFAPattern, (cfaNum));
        }

        // A white level of 1023 with black level 64 describes the 10-bit range of the unpacked
        // samples.
        mainIfd.addLong(TAG_WhiteLevel, 1023);
        // A single strip holds every row at 2 bytes per sample, so 4608x3456 gives 31,850,496
        // bytes.
        mainIfd.addLong(TAG_StripByteCounts, width * height * 2);
        mainIfd.addLong(TAG_RowsPerStrip, height);
        mainIfd.addShort(TAG_ISOSpeedRatings, 0);
        // Type 3 with count 2 packs two SHORT values into the int, both 2, a 2x2 repeat.
        mainIfd.addEntry(TAG_CFARepeatPatternDim, 3, 2, 0x20002);
        mainIfd.addLong(TAG_BlackLevel, 64);
        mainIfd.addSRationals(TAG_ColorMatrix1, colorMatrix1);
        mainIfd.addSRationals(TAG_ColorMatrix2, colorMatrix2);
        mainIfd.addRationals(asShotNeutral);
        // the strip offset is the builder's current write position
        mainIfd.addEntry(TAG_StripOffsets, 4, 1, mainIfd.writePosition);
        // The pixel rows below follow the directory output with nothing written in between.
        mainIfd.writeTo(out);

        // One output row of 16-bit little-endian samples, reused for every row.
        byte[] tmp = new byte[width * 2];
        for (int y = 0; y < height; y++) {
            // Rows start stride bytes apart in the packed buffer, so any bytes past a row's packed
            // pixels are skipped.
            int pos = y * (stride);
            // Each pass turns five input bytes into four samples, eight output bytes.
            for (int x = 0; x < width * 2; x += 8) {
                // the fifth byte holds the low two bits of each of the
                // four pixels
                byte low = buffer[pos + 4];
                byte b0 = buffer[pos];
                byte b1 = buffer[pos + 1];
                byte b2 = buffer[pos + 2];

                byte b3 = buffer[pos + 3];

                // The main byte gives the high eight bits and low the bottom two; the mask removes
                // the sign extension of a negative byte, so 0x80 (-128) shifts to -512 and masks
                // to 512.
                int p1 = (b0) << 2;
                p1 |= (low) & 0x3;
                p1 &= 0x3FF;
                tmp[x + 0] = (byte) ((p1) & 0xff);
                tmp[x + 1] = (byte) ((p1 >> 8) & 0xff);

                int p2 = (b1) << 2;
                p2 |= (low >> 2) & 0x3;
                p2 &= 0x3FF;
                tmp[x + 2] = (byte) ((p2) & 0xff);
                tmp[x + 3] = (byte) ((p2 >> 8) & 0xff);

                int p3 = (b2) << 2;
                p3 |= (low >> 4) & 0x3;
                p3 &= 0x3FF;
                tmp[x + 4] = (byte) ((p3) & 0xff);
                tmp[x + 5] = (byte) ((p3 >> 8) & 0xff);

                int p4 = (b3) << 2;
                p4 |= (low >> 6) & 0x3;
                p4 &= 0x3FF;
                tmp[x + 6] = (byte) ((p4) & 0xff);
                tmp[x + 7] = (byte) ((p4 >> 8) & 0xff);

                // Moves past the five packed bytes just consumed.
                pos += 5;
            }
            out.write(tmp);
        }
        return true;
    }

    /**
     * Emits four bytes, least significant first, the layout readInt parses back.
     */
    public static void writeInt(OutputStream out, int value) throws IOException {
        out.write(value >> (Byte.SIZE * 0));
        out.write(value >> (Byte.SIZE * 1));
        out.write(value >> (Byte.SIZE * 2));
        out.write(value >> (Byte.SIZE * 3));
    }

    /**
     * Little-endian: bytes 0x10, 0x20, 0, 0 give 0x2010.
     */
    private static int readInt(byte[] in, int index) {
        int d0 = in[index + 0] & 0xFF;
        int d1 = (in[index + 1] & 0xFF);
        int d2 = in[index + 2] & 0xFF;
        int d3 = in[index + 3] & 0xFF;
        int tmp = d0 | d1 << 8 | d2 << 16 | d3 << 24;
        return tmp;
    }

    /**
     * Always reads the first two bytes of the array, little-endian.
     */
    private static int readShort(byte[] in) {
        int tmp = (in[0] & 0xFF) | ((in[1] & 0xFF) << 8);
        return tmp;
    }
}
