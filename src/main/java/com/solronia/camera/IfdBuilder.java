/*
 * Collects directory entries and an out-of-line value buffer in memory, then writes them to one
 * stream. Each add call records an entry whose value either sits in the entry itself or is an
 * offset into buffer taken at the current writePosition. writeTo sorts the entries, moves the
 * buffer offsets of externally stored entries past the header and entry table, then writes the
 * header, the entries, a zero word and the buffer. A builder is single use, because writeTo drops
 * its buffer.
 */
package com.solronia.camera;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;

final class IfdBuilder {
    /**
     * Out-of-line values, fixed at 512 bytes; it does not grow, so writing past its end throws
     * ArrayIndexOutOfBoundsException.
     */
    byte[] buffer;
    ArrayList entries;
    /**
     * Next free byte in buffer; an entry that points into buffer records this value before its
     * data is appended.
     */
    int writePosition;

    IfdBuilder() {
        writePosition = 0;
        this.entries = new ArrayList<IfdEntry>(40);
        this.buffer = new byte[512];
        this.writePosition = 0;
    }

    /**
     * Appends value least significant byte first and advances writePosition by 4; for example,
     * 0x01020304 becomes 04 03 02 01.
     */
    private void writeInt(final int value) {
        this.buffer[this.writePosition++] = (byte)(value & 255);
        this.buffer[this.writePosition++] = (byte)(value >> 8 & 255);
        this.buffer[this.writePosition++] = (byte)(value >> 16 & 255);
        this.buffer[this.writePosition++] = (byte)(value >> 24 & 255);
    }

    /**
     * Each value becomes a signed numerator and denominator in buffer. Whole numbers are exact
     * over 1. Fractions between -1 and 1 get a numerator of value times 2^31 over
     * Integer.MAX_VALUE, so 0.5 gives 1073741824/2147483647. Larger magnitudes fix the numerator
     * at plus or minus Integer.MAX_VALUE and use the float quotient 2^31 / |value| as the
     * denominator.
     */
    final void addSRationals(final int tag, final float... values) {
        this.addEntry(tag, 10, values.length, this.writePosition);
        for (final float value : values) {
            int numerator;
            int denominator;
            if (value < 0.0) {
                if (value == (int)value) {
                    numerator = (int)value;
                    denominator = 1;
                }
                else if (value > -1.0) {
                    numerator = -(int)(-value * 2.14748365E9f);
                    denominator = Integer.MAX_VALUE;
                }
                else {
                    numerator = -2147483647;
                    denominator = (int)(2.14748365E9f / -value);
                }
            }
            else if (value == (int)value) {
                numerator = (int)value;
                denominator = 1;
            }
            else if (value < 1.0) {
                numerator = (int)(value * 2.14748365E9f);
                denominator = Integer.MAX_VALUE;
            }
            else {
                numerator = Integer.MAX_VALUE;
                denominator = (int)(2.14748365E9f / value);
            }
            this.writeInt(numerator);
            this.writeInt(denominator);
        }
    }

    final void addBytes(final int tag, final int... bytes) {
        // Packs the first four values into the entry's value field, first value lowest, with count
        // 4; for example, 1, 4, 0, 0 gives 1025. Fewer than four values throw
        // ArrayIndexOutOfBoundsException, and extra ones are ignored.
        this.addEntry(tag, 1, 4, bytes[0] | bytes[1] << 8 | bytes[2] << 16 | bytes[3] << 24);
    }

    final void writeTo(final OutputStream outputStream) throws IOException {
        // The header is two ints; the second is 8, the header's own length, and the entry count
        // follows it.
        DngUtil.writeInt(outputStream, 2771273);
        DngUtil.writeInt(outputStream, 8);
        DngUtil.writeShort(outputStream, this.entries.size());
        // Entries are sorted with IfdEntry's own ordering before any offset is adjusted or
        // written.
        Collections.sort(this.entries);
        for (final IfdEntry ifdEntry : (ArrayList<IfdEntry>) this.entries) {
            // Buffer data follows the 8-byte header, the 2-byte count, 12 bytes per entry and the
            // 4-byte zero word, which is 12n + 14; with 10 entries, for example, buffer offset 0
            // lands at byte 134.
            final int dataOffset = this.entries.size() * 12 + 6 + 8;
            if (ifdEntry.storedExternally) {
                // Only entries flagged storedExternally are moved; inline values are written
                // unchanged.
                ifdEntry.valueOffset += dataOffset;
            }
        }
        for (final IfdEntry entry : (ArrayList<IfdEntry>) this.entries) {
            DngUtil.writeShort(outputStream, entry.tag);
            DngUtil.writeShort(outputStream, entry.type);
            DngUtil.writeInt(outputStream, entry.count);
            DngUtil.writeInt(outputStream, entry.valueOffset);
        }
        // Zero word ending the entry table.
        DngUtil.writeInt(outputStream, 0);
        outputStream.write(this.buffer, 0, this.writePosition);
        // The buffer is released, so a later add that writes to it, or a second writeTo, throws
        // NullPointerException.
        this.buffer = null;
        this.writePosition = 0;
    }

    final void addRationals(final float... values) {
        // Always uses tag 50728 and non-negative ratios. Values at or below 0 become 0/1 and whole
        // numbers become n/1. Fractions below 1 get value * 16777215 over 16777215, so 0.25 gives
        // 4194303/16777215. Larger values give 16777215 over 16777215 / value.
        this.addEntry(50728, 5, values.length, this.writePosition);
        for (final float value : values) {
            int numerator;
            int denominator;
            if (value <= 0.0) {
                numerator = 0;
                denominator = 1;
            }
            else if (value == (int)value) {
                numerator = (int)value;
                denominator = 1;
            }
            else if (value < 1.0) {
                numerator = (int)(value * 1.6777215E7f);
                denominator = 16777215;
            }
            else {
                numerator = 16777215;
                denominator = (int)(1.6777215E7f / value);
            }
            this.writeInt(numerator);
            this.writeInt(denominator);
        }
    }

    final void addEntry(final int tag, final int type, final int count, final int valueOffset) {
        this.entries.add(new IfdEntry(tag, type, count, valueOffset));
    }

    final void addAscii(final int tag, final String s) {
        // The count includes the trailing NUL. Each char is cut to its low byte. Up to three chars
        // and the NUL fit in the value field itself, first char lowest.
        if (s.length() < 4) {
            int value = 0;
            for (int i = 0; i < s.length(); ++i) {
                value |= (s.charAt(i) & 255) << (8 * i);
            }
            // For "ab", for example, the value is 'a' | 'b' << 8 with a count of 3.
            this.addEntry(tag, 2, s.length() + 1, value);
            return;
        }
        // Longer strings point at the current buffer position, where their bytes and a NUL follow.
        this.addEntry(tag, 2, s.length() + 1, this.writePosition);
        for (int i = 0; i < s.length(); ++i) {
            this.buffer[this.writePosition++] = (byte)s.charAt(i);
        }
        this.buffer[this.writePosition++] = 0;
        // Rounds the position up to a multiple of 4; "Hello", for example, takes 6 bytes and moves
        // writePosition from 0 to 8.
        this.writePosition = (this.writePosition + 3 & 0xFFFC);
    }

    final void addLong(final int tag, final int value) {
        // The value goes straight into the entry with count 1; nothing is written to buffer.
        this.addEntry(tag, 4, 1, value);
    }

    final void addShort(final int tag, final int value) {
        // Same as addLong, but with entry type 3.
        this.addEntry(tag, 3, 1, value);
    }
}
