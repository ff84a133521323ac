package com.solronia.camera;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Edits 32-bit fields of MP4 boxes in place. Every step reads forward from the current file
 * pointer, so boxes must be looked up in the order they appear in the file.
 */
public final class Mp4TimescaleEditor {
    RandomAccessFile file;

    /**
     * Skips fieldOffset bytes, reads a big-endian 32-bit value, writes value * multiplier back at
     * the same spot, then skips compensation bytes. The int cast truncates: 1001 * 0.5 becomes
     * 500.
     */
    private boolean rescaleInt32Field(int fieldOffset, 
                                      double multiplier, 
                                      int compensation) throws IOException {
        file.skipBytes(fieldOffset);
        byte[] intBuffer = new byte[4];
        file.read(intBuffer);
        int bigEndianValue = 0;
        for (int i = 0; i < 4; i++) {
            bigEndianValue += (intBuffer[i] & (0xFF)) << ((4 - i - 1) * 8);
        }
        int scaledValue = (int) (bigEndianValue * multiplier);
        // Step back over the 4 bytes just read so the write overwrites them.
        file.seek(file.getFilePointer() - 4);

        // Big endian ordering
        byte[] outBuffer = new byte[4];
        for (int i = 0; i < 4; i++) {
            outBuffer[4 - i - 1] = (byte) ((scaledValue >> (i * 8)) & 0xFF);
        }
        file.write(outBuffer);
        file.skipBytes(compensation);
        return true;
    }

    /**
     * Reads and consumes the version byte. Version 1 boxes use 64-bit time fields; otherwise they
     * are 32-bit.
     */
    private int readSizeFieldWidth() throws IOException {
        return file.read() == 0x01 ? 8 : 4;
    }

    /**
     * Scans sibling boxes from the current position. On a match the pointer sits just after the
     * 8-byte header, so the next call searches that box's children.
     */
    final boolean findBox(String boxName) throws IOException {
        byte[] intBytes = new byte [4];
        byte[] nameBytes = new byte [4];
        boolean endOfFile;
        do {
            file.read(intBytes);
            endOfFile = file.read(nameBytes) <= 0;
            long size = 0;
            for (int i = 0; i < 4; i++) {
                size = (size << 8) + (intBytes[i] & 0xFF);
            }
            String name = new String(nameBytes);
            boolean found = name.equals(boxName);
            if (found) {
                return true;
            }
            // Subtract the size and name fields already read
            long toSkip = size - 4 - 4;
            // skipBytes takes an int, so box sizes above Integer.MAX_VALUE are skipped in two
            // steps.
            if (toSkip > Integer.MAX_VALUE) {
                file.skipBytes(Integer.MAX_VALUE);
                toSkip -= Integer.MAX_VALUE;
            }
            file.skipBytes((int) toSkip);
        } while (!endOfFile);
        return false;
    }

    /**
     * After flags, skip the creation and modification times to reach the timescale. For version 0
     * that is 3 + 2*4 = 11 bytes.
     */
    final boolean scaleMediaTimescale(double multiplier) throws IOException {
        if (!findBox("mdia")) {
            return false;
        }
        if (!findBox("mdhd")) {
            return false;
        }

        // 3 bytes of flags follow the version byte
        int skip = 3;
        // now each field's width is determined by readSizeFieldWidth
        skip = skip + 2 * readSizeFieldWidth();
        // now it's just the field that we want,
        // scaled by 1/multiplier instead of multiplier
        return this.rescaleInt32Field(skip, 1.0 / multiplier, 0);
    }

    /**
     * Skips three version-width fields. Compensation 80 covers the rest of the header after the
     * field, so the next search starts at the following box.
     */
    final boolean scaleMovieTimescale(double multiplier) throws IOException {
        if (!findBox("mvhd")) {
            return false;
        }
        // 3 bytes of flags follow the version byte
        int skip = 3;
        // now each field's width is determined by readSizeFieldWidth
        skip = skip + 3 * readSizeFieldWidth();
        // now it's just the field that we want, plus some skipping following
        return this.rescaleInt32Field(skip, multiplier, 80);
    }

    /**
     * Skips two times plus track ID and reserved (8 bytes) to reach duration. Version 0 gives 3 +
     * 8 + 8 = 19. The 60 compensation bytes finish the header.
     */
    final boolean scaleTrackDuration(double multiplier) throws IOException {
        if (!findBox("trak")) {
            return false;
        }
        if (!findBox("tkhd")) {
            return false;
        }
        // 3 bytes of flags follow the version byte
        int skip = 3;
        // now each field's width is determined by readSizeFieldWidth
        skip = skip + 2 * readSizeFieldWidth();
        // now 8 more bytes to skip
        skip += 8;
        // now it's just the field that we want, plus compensation bytes
        return this.rescaleInt32Field(skip, multiplier, 60);
    }
}
