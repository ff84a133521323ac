/*
 * Checks ExifReader against JPEGs assembled byte by byte, in memory or in temporary files.
 * littleEndianApp1 lays out an APP1 segment holding a little-endian TIFF block, jpeg puts SOI in
 * front of a segment and BODY after it, and count finds how often a string occurs in raw bytes.
 * The tests read tags, show that setTag only takes effect after updateTags, and copy a file with
 * the new block. They also stream a fresh block into a JPEG, refuse broken input and map rotations
 * to orientation values.
 */
package com.solronia.snap.exif;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExifReaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The JPEG body after SOI: an APP0, then SOS, scan bytes and EOI. */
    private static final byte[] BODY = {(byte) 0xFF, (byte) 0xE0, 0, 4, 'J', 'F',
            (byte) 0xFF, (byte) 0xDA, 0, 2, 0x12, 0x34, (byte) 0xFF, (byte) 0xD9};

    /** A little-endian APP1: orientation 3 and DateTime in IFD0, Flash 1 in the Exif IFD. */
    private static byte[] littleEndianApp1(int exifIfdOffset) {
        // 88 bytes in all: an 8-byte header; IFD0 at 8 with a 2-byte count, three 12-byte entries
        // and a 4-byte next offset, ending at 50; the 20-byte DateTime string at 50; and the Exif
        // IFD at 70 with one entry and a next offset, ending at 88. That is why 70 is the good
        // offset.
        ByteBuffer t = ByteBuffer.allocate(88).order(ByteOrder.LITTLE_ENDIAN);
        t.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(8);
        t.putShort((short) 3);
        // Orientation (0x0112), type 3 SHORT, count 1, value 3 padded to four bytes with a zero
        // short.
        t.putShort((short) 0x0112).putShort((short) 3).putInt(1).putShort((short) 3).putShort((short) 0);
        // DateTime, type 2 ASCII, 20 bytes, which is too long to fit in the entry, so the entry
        // points to offset 50.
        t.putShort((short) 0x0132).putShort((short) 2).putInt(20).putInt(50);
        // Exif IFD pointer, type 4 LONG; the offset is the argument, so 500 points past the
        // 88-byte block.
        t.putShort((short) 0x8769).putShort((short) 4).putInt(1).putInt(exifIfdOffset);
        t.putInt(0);
        // 19 characters plus the closing NUL make the 20 bytes the DateTime entry declares.
        t.put("2020:01:02 03:04:05\0".getBytes(StandardCharsets.US_ASCII));
        t.putShort((short) 1);
        // Flash (0x9209), SHORT, value 1.
        t.putShort((short) 0x9209).putShort((short) 3).putInt(1).putShort((short) 1).putShort((short) 0);
        t.putInt(0);
        ByteArrayOutputStream app1 = new ByteArrayOutputStream();
        app1.write(0xFF);
        app1.write(0xE1);
        app1.write(0);
        // The length counts its own two bytes, the six-byte Exif header and the TIFF block, giving
        // 96; only the low byte is written after a zero high byte, so this works only while the
        // total stays below 256.
        app1.write(2 + 6 + 88);
        app1.writeBytes(new byte[] {'E', 'x', 'i', 'f', 0, 0});
        app1.writeBytes(t.array());
        return app1.toByteArray();
    }

    /**
     * SOI, then the given segment (which may be empty), then BODY, so BODY is always the file's
     * tail.
     */
    private static byte[] jpeg(byte[] app1) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xFF);
        out.write(0xD8);
        out.writeBytes(app1);
        out.writeBytes(BODY);
        return out.toByteArray();
    }

    private static int count(byte[] data, String what) {
        // ISO-8859-1 maps each byte to one char, so bytes such as NUL survive and string indexes
        // match byte positions; searching again from i + 1 also counts overlapping matches.
        String s = new String(data, StandardCharsets.ISO_8859_1);
        int n = 0;
        for (int i = s.indexOf(what); i >= 0; i = s.indexOf(what, i + 1)) {
            n++;
        }
        return n;
    }

    @Test
    public void readsLittleEndianAndCopiesWithCommittedTagsReplacingTheOldBlock() throws Exception {
        File src = tmp.newFile();
        Files.write(src.toPath(), jpeg(littleEndianApp1(70)));
        ExifReader exif = new ExifReader();
        exif.readExif(src.getPath());
        assertEquals(3, exif.getTagIntValue(ExifReader.TAG_ORIENTATION).intValue());
        assertEquals(1, exif.getTagIntValue(ExifReader.TAG_FLASH).intValue());

        exif.setTag(exif.buildTag(ExifReader.TAG_ORIENTATION, 8));
        // Still 3, because getTagIntValue does not see a tag set with setTag until updateTags
        // commits it.
        assertEquals(3, exif.getTagIntValue(ExifReader.TAG_ORIENTATION).intValue());
        exif.updateTags();
        assertEquals(8, exif.getTagIntValue(ExifReader.TAG_ORIENTATION).intValue());

        File dst = tmp.newFile();
        exif.copyWithExif(src.getPath(), dst.getPath());
        byte[] copied = Files.readAllBytes(dst.toPath());
        // Exactly one Exif header means the old APP1 was replaced rather than kept next to the new
        // one, and one DateTime string means the untouched tag was carried over once.
        assertEquals(1, count(copied, "Exif\0\0"));
        assertEquals(1, count(copied, "2020:01:02 03:04:05"));
        // The last BODY.length bytes must equal BODY, so everything after the Exif block was
        // copied unchanged.
        byte[] tail = new byte[BODY.length];
        System.arraycopy(copied, copied.length - BODY.length, tail, 0, BODY.length);
        assertArrayEquals(BODY, tail);
        ExifReader back = new ExifReader();
        back.readExif(copied);
        assertEquals(8, back.getTagIntValue(ExifReader.TAG_ORIENTATION).intValue());
        assertEquals(1, back.getTagIntValue(ExifReader.TAG_FLASH).intValue());
    }

    @Test
    public void writerStreamPutsExifAfterSoiAndPassesTheRestStraightThrough() throws Exception {
        ExifReader exif = new ExifReader();
        // Time 0 in GMT+01:00 is 1970:01:01 01:00:00, the string counted below.
        exif.addDateTimeStampTag(ExifReader.TAG_DATE_TIME, 0L, TimeZone.getTimeZone("GMT+01:00"));
        exif.updateTags();
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        OutputStream out = exif.getExifWriterStream(sink);
        out.write(jpeg(new byte[0]));
        // Nothing is held back before close.
        byte[] written = sink.toByteArray();
        // Bytes 0 and 1 are SOI (FF D8) and byte 2 is FF, so E1 at index 3 means APP1 follows SOI
        // directly.
        assertEquals(0xE1, written[3] & 255);
        assertEquals(1, count(written, "1970:01:01 01:00:00"));
        ExifReader back = new ExifReader();
        back.readExif(written);
        // The input had no APP1 and the new block holds only the timestamp, so no orientation
        // exists and the reader gives null.
        assertNull(back.getTagIntValue(ExifReader.TAG_ORIENTATION));
        // BODY's last occurrence starts exactly at length minus BODY.length, so the input after
        // SOI ends the output unchanged.
        assertEquals(written.length - BODY.length, new String(written, StandardCharsets.ISO_8859_1)
                .lastIndexOf(new String(BODY, StandardCharsets.ISO_8859_1)));
    }

    @Test
    public void rejectsWhatIsNoJpegAndOffsetsOutsideTheBlock() {
        // The first input has no SOI marker; the second is a well-formed JPEG whose Exif IFD
        // offset of 500 lies outside the 88-byte TIFF block.
        for (byte[] bad : new byte[][] {"not a jpeg".getBytes(), jpeg(littleEndianApp1(500))}) {
            try {
                new ExifReader().readExif(bad);
                fail();
            } catch (IOException expected) {
                // refused
            }
        }
    }

    @Test
    public void rotationMapsToOrientation() {
        // Pairs of degrees and expected value: the right angles give 1, 6, 3 and 8, -90 counts the
        // same as 270, and 45 falls back to 1.
        int[][] cases = {{0, 1}, {90, 6}, {180, 3}, {270, 8}, {-90, 8}, {45, 1}};
        for (int[] c : cases) {
            assertEquals(c[1], ExifReader.rotationToOrientation(c[0]));
        }
    }
}
