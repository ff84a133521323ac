/*
 * Builds small MP4 box trees in memory, writes them to temporary files, and points
 * Mp4TimescaleEditor at a RandomAccessFile to check which header fields its scale methods rewrite.
 * Offsets in the asserts are worked out by hand from the box sizes, so changing any box size means
 * redoing that arithmetic.
 */
package com.solronia.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Mp4TimescaleEditorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A version-0 box: size, type, then version/flags and the given 32-bit fields, padded. */
    private static byte[] box(String type, int size, int... fields) {
        // The buffer starts zeroed, so bytes after the given fields are padding. size must cover
        // the 12 header bytes plus 4 per field, or putInt throws BufferOverflowException.
        ByteBuffer b = ByteBuffer.allocate(size);
        b.putInt(size).put(type.getBytes()).putInt(0);
        for (int f : fields) {
            b.putInt(f);
        }
        return b.array();
    }

    private static byte[] container(String type, byte[]... children) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // size starts at 8 for this box's own header; ftyp with an 8-byte child comes to 16.
        int size = 8;
        for (byte[] c : children) {
            size += c.length;
        }
        out.writeBytes(ByteBuffer.allocate(8).putInt(size).put(type.getBytes()).array());
        for (byte[] c : children) {
            out.writeBytes(c);
        }
        return out.toByteArray();
    }

    private File write(byte[]... boxes) throws Exception {
        File file = tmp.newFile();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] b : boxes) {
            out.writeBytes(b);
        }
        Files.write(file.toPath(), out.toByteArray());
        return file;
    }

    private static int intAt(File file, int offset) throws Exception {
        // ByteBuffer reads big-endian by default, matching the box integers.
        return ByteBuffer.wrap(Files.readAllBytes(file.toPath())).getInt(offset);
    }

    @Test
    public void scalesMovieDurationTrackDurationAndMediaTimescale() throws Exception {
        // A 16-byte ftyp puts moov at offset 16.
        byte[] ftyp = container("ftyp", new byte[8]);
        // mvhd: creation, modification, timescale 1000, duration 5000
        byte[] mvhd = box("mvhd", 108, 0, 0, 1000, 5000);
        // tkhd: creation, modification, track id, reserved, duration 5000
        byte[] tkhd = box("tkhd", 92, 0, 0, 1, 0, 5000);
        // mdhd: creation, modification, timescale 600, duration 3000
        byte[] mdhd = box("mdhd", 32, 0, 0, 600, 3000);
        File file = write(ftyp, container("moov", mvhd, container("trak", tkhd, container("mdia", mdhd))));

        Mp4TimescaleEditor editor = new Mp4TimescaleEditor();
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // The editor reads and writes through this field, so it is set before findBox, and the
            // file stays open until scaling is done.
            editor.file = raf;
            // findBox runs first, and the three scale calls follow it in this order.
            assertTrue(editor.findBox("moov"));
            assertTrue(editor.scaleMovieTimescale(2.0));
            assertTrue(editor.scaleTrackDuration(2.0));
            assertTrue(editor.scaleMediaTimescale(2.0));
        }
        int moov = 16;
        // mvhd starts at 24, after moov's 8-byte header. tkhd starts at 24 + 108 + 8 = 140, after
        // mvhd and the trak header. mdhd starts at 140 + 92 + 8 = 240.
        int mvhdAt = moov + 8;
        int tkhdAt = mvhdAt + 108 + 8;
        int mdhdAt = tkhdAt + 92 + 8;
        // Offset 20 is 8 header bytes, 4 version/flags, then creation and modification. The movie
        // timescale stays 1000 while the duration doubles from 5000 to 10000.
        assertEquals(1000, intAt(file, mvhdAt + 20));
        assertEquals(10000, intAt(file, mvhdAt + 24));
        // The tkhd duration sits after track id and reserved at offset 28, and doubles to 10000.
        assertEquals(10000, intAt(file, tkhdAt + 28));
        // The media timescale halves from 600 to 300 with the duration unchanged. 3000 / 300 = 10
        // s then matches the movie's 10000 / 1000.
        assertEquals(300, intAt(file, mdhdAt + 20));
        assertEquals(3000, intAt(file, mdhdAt + 24));
    }

    @Test
    public void fileWithoutMoovIsNotFound() throws Exception {
        // With only ftyp and free present, findBox reports false rather than throwing at the end
        // of the file.
        File file = write(container("ftyp", new byte[8]), container("free", new byte[4]));
        Mp4TimescaleEditor editor = new Mp4TimescaleEditor();
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            editor.file = raf;
            assertFalse(editor.findBox("moov"));
        }
    }
}
