/*
 * Round-trips a synthetic packed RAW10 frame through DngUtil: writeDng turns the buffer into a DNG
 * for the layout its byte size matches, and decodeDng reads it back as a half-size bitmap whose
 * colours show which Bayer order the active variant wrote. The variant is static state, so it is
 * set back to 1 after every test.
 */
package com.solronia.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DngUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void resetVariant() {
        DngUtil.setVariant(1);
    }

    /** A packed RAW10 frame of layout {2658304, 1936, 1096, 2424}: red sites bright, blue dark. */
    private static byte[] raw10(int redRow) {
        // As used here, entry 0 is the buffer length, 1 the width, 2 the height and 3 the row
        // stride in bytes.
        int[] layout = DngUtil.rawLayouts[4];
        byte[] buffer = new byte[layout[0]];
        for (int y = 0; y < layout[2]; y++) {
            for (int x = 0; x < layout[1]; x++) {
                boolean evenRow = (y & 1) == 0;
                boolean evenCol = (x & 1) == 0;
                int v;
                // Green sites sit where row and column parity differ; the others are red when the
                // row parity equals redRow, so 0 gives RGGB and 1 gives BGGR.
                if (evenRow != evenCol) {
                    v = 300;
                } else {
                    v = ((y & 1) == redRow) ? 1000 : 100;
                }
                // Four pixels share five bytes: byte x & 3 of the group holds the top eight bits
                // and the fifth byte the low two bits at shift 2 * (x & 3); for x = 5, y = 0 and v
                // = 300 that is 75 in byte 6, and since 100, 300 and 1000 are multiples of four
                // the low bits are always zero.
                int pos = y * layout[3] + (x / 4) * 5;
                buffer[pos + (x & 3)] = (byte) (v >> 2);
                buffer[pos + 4] |= (byte) ((v & 3) << ((x & 3) * 2));
            }
        }
        return buffer;
    }

    private Bitmap roundTrip(int variant, int redRow) throws Exception {
        DngUtil.setVariant(variant);
        File file = tmp.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            assertTrue(DngUtil.writeDng(out, raw10(redRow), 90));
        }
        return DngUtil.decodeDng(file.getPath());
    }

    @Test
    public void writtenDngDecodesToHalfSizeWithItsColours() throws Exception {
        // variant 2 writes RGGB (red on even rows), the default BGGR (red on odd rows)
        for (int[] c : new int[][] {{2, 0}, {1, 1}}) {
            Bitmap bitmap = roundTrip(c[0], c[1]);
            // 968 by 548 is half of the 1936 by 1096 frame in each direction.
            assertEquals(968, bitmap.getWidth());
            assertEquals(548, bitmap.getHeight());
            int pixel = bitmap.getPixel(100, 100);
            // Red sites hold 1000, green 300 and blue 100, so red over green over blue shows the
            // decoder read the Bayer order the variant wrote.
            assertTrue("variant " + c[0], Color.red(pixel) > Color.green(pixel));
            assertTrue("variant " + c[0], Color.green(pixel) > Color.blue(pixel));
        }
    }

    @Test
    public void asciiOfUpToFourBytesSitsInItsEntry() throws Exception {
        IfdBuilder ifd = new IfdBuilder();
        ifd.addAscii(271, "Ab");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ifd.writeTo(out);
        // header (8), entry count (2), then tag, type and count (8) before the value field
        assertArrayEquals(new byte[] {'A', 'b', 0, 0}, Arrays.copyOfRange(out.toByteArray(), 18, 22));
    }

    @Test
    public void bufferOfUnknownSizeWritesNothing() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 1000 bytes matches no layout size, so writeDng returns false before writing anything.
        assertFalse(DngUtil.writeDng(out, new byte[1000], 0));
        assertEquals(0, out.size());
    }
}
