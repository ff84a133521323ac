/*
 * Exercises CameraStorage's save path against a Robolectric context that has a fake media provider
 * and real native bitmap decoding. Each test points storage at a fresh temporary folder and builds
 * an orientation-6 JPEG in memory. It saves that JPEG through the same three calls the app makes,
 * then reads the written file back to check its place, size, pixels and EXIF. Settings changed
 * through CameraStorage's static setters are restored after every test so they cannot carry into
 * the next one.
 */
package com.solronia.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.solronia.snap.data.FakeMediaProvider;
import com.solronia.snap.exif.ExifReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraStorageTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Context ctx;
    private File dir;

    @Before
    public void setUp() throws Exception {
        // Registering the fake provider under the MediaStore authority lets insertNewImage create
        // its row without a real media database.
        Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
        ctx = RuntimeEnvironment.getApplication();
        dir = tmp.newFolder();
        // The first "off" keeps pictures directly in the temporary folder; the first test shows
        // that "on" adds a DCIM/Camera subfolder.
        CameraStorage.updateStorageSettings(ctx, dir.getPath(), "off", "off");
    }

    @After
    public void reset() {
        // Restores the public DCIM default and clears crop, filter and timestamp. These are set
        // through static calls, so without this they would carry into later tests.
        CameraStorage.updateStorageSettings(ctx, "Default", "on", "off");
        CameraStorage.setTimestampPosition(0);
        CameraStorage.setCropEnabled(false);
        CameraStorage.setFilterName("off");
    }

    /** A w x h JPEG of one colour carrying EXIF orientation 6. */
    private static byte[] jpeg(int w, int h, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        // Quality 95 keeps a single-colour frame close to its colour, which the pixel checks below
        // rely on.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, plain);
        ExifReader exif = new ExifReader();
        exif.setTag(exif.buildTag(ExifReader.TAG_ORIENTATION, 6));
        exif.updateTags();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The EXIF writer stream takes the plain JPEG bytes and emits them with the orientation
        // block attached, so the returned array already carries the tag.
        exif.getExifWriterStream(out).write(plain.toByteArray());
        return out.toByteArray();
    }

    /** Saves as the save path does: free-space check (creates the folder), row, then the file. */
    private boolean save(String title, byte[] data, int format, ExifReader exif) {
        CameraStorage.getAvailableSpace(ctx);
        // The row is inserted at 320 x 240 before any bytes exist; updateImage then writes the
        // file for that row.
        Uri uri = CameraStorage.insertNewImage(ctx, title, 0, 320, 240, format);
        // The 90 passed in both places is the rotation in degrees. The return value tells whether
        // the file was written.
        return CameraStorage.updateImage(ctx, ctx.getContentResolver(), uri, title, null, 90, data,
                320, 240, format, 90, exif);
    }

    private static Bitmap decode(String path) throws Exception {
        // Reads the whole file and decodes it in native graphics mode, so sizes and pixels are the
        // ones actually on disk.
        byte[] data = Files.readAllBytes(new File(path).toPath());
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    @Test
    public void folderOptionsDecideWhereTheNextPictureGoes() throws Exception {
        CameraStorage.updateStorageSettings(ctx, dir.getPath(), "on", "off");
        assertTrue(save("A", jpeg(320, 240, Color.RED), ImageFormat.JPEG, null));
        // With the second setting "on", the title is saved as A.jpg inside DCIM/Camera under the
        // chosen folder.
        assertTrue(new File(dir, "DCIM/Camera/A.jpg").exists());

        CameraStorage.updateStorageSettings(ctx, dir.getPath(), "off", "off");
        assertTrue(save("B", jpeg(320, 240, Color.RED), ImageFormat.JPEG, null));
        assertTrue(new File(dir, "B.jpg").exists());

        // null keeps the folder; "Default" is the public DCIM folder.
        CameraStorage.updateStorageSettings(ctx, null, "on", "off");
        assertEquals(dir.getPath(), CameraStorage.storageDirectory);
        CameraStorage.updateStorageSettings(ctx, "Default", "on", "off");
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                + "/Camera", CameraStorage.storageDirectory);
    }

    @Test
    public void cropFilterAndTimestampChangeHowItIsSaved() throws Exception {
        int base = Color.rgb(200, 60, 60);
        CameraStorage.setCropEnabled(true);
        assertTrue(save("C", jpeg(320, 240, base), ImageFormat.JPEG, null));
        Bitmap cropped = decode(CameraStorage.getJpegPath("C"));
        assertEquals(320, cropped.getWidth());
        // 320 x 180 is a 16:9 frame: the full width is kept, and 320 * 9 / 16 = 180.
        assertEquals(180, cropped.getHeight());
        ExifReader exif = new ExifReader();
        exif.readExif(CameraStorage.getJpegPath("C"));
        // Cropping re-encodes the pixels but must still carry the source orientation tag.
        assertEquals(6, exif.getTagIntValue(ExifReader.TAG_ORIENTATION).intValue());

        CameraStorage.setCropEnabled(false);
        CameraStorage.setFilterName("grayscale");
        assertTrue(save("G", jpeg(320, 240, base), ImageFormat.JPEG, null));
        int grey = decode(CameraStorage.getJpegPath("G")).getPixel(160, 120);
        // The base colour has red 200 and blue 60, a gap of 140. After the grayscale filter the
        // two channels at the centre must be within 8.
        assertTrue(Math.abs(Color.red(grey) - Color.blue(grey)) < 8);

        CameraStorage.setFilterName("off");
        CameraStorage.setTimestampPosition(1);
        assertTrue(save("T", jpeg(320, 240, base), ImageFormat.JPEG, null));
        Bitmap stamped = decode(CameraStorage.getJpegPath("T"));
        // White text on the red frame (its corner depends on the orientation), none in the middle.
        int white = 0;
        for (int y = 0; y < stamped.getHeight(); y++) {
            for (int x = 0; x < stamped.getWidth(); x++) {
                // The base has green 60, so only near-white stamp pixels pass the 150 threshold.
                white += Color.green(stamped.getPixel(x, y)) > 150 ? 1 : 0;
            }
        }
        assertTrue(white > 20);
        // The centre pixel's green must stay under 100, below any stamp pixel.
        assertTrue(Color.green(stamped.getPixel(160, 120)) < 100);
        // The stamp is drawn for the EXIF orientation, which the file keeps.
        exif.readExif(CameraStorage.getJpegPath("T"));
        assertEquals(6, exif.getTagIntValue(ExifReader.TAG_ORIENTATION).intValue());
    }

    @Test
    public void rawFrameWritesDngThatDecodesAndUnknownRawFallsBackToJpegName() throws Exception {
        // layout[0] is used as the buffer length the raw writer recognises. The decoded DNG is
        // expected to be layout[1] / 2 pixels wide.
        int[] layout = DngUtil.rawLayouts[4];
        byte[] raw = new byte[layout[0]];
        java.util.Arrays.fill(raw, (byte) 0x55);
        assertTrue(save("R", raw, ImageFormat.RAW10, null));
        Bitmap dng = DngUtil.decodeDng(CameraStorage.getDngPath("R"));
        assertEquals(layout[1] / 2, dng.getWidth());

        byte[] odd = new byte[1000];
        odd[0] = 7;
        // 1000 bytes match no known raw layout, so the bytes must be written unchanged under the
        // .jpg name and no .dng may appear.
        assertTrue(save("S", odd, ImageFormat.RAW10, null));
        assertArrayEquals(odd, Files.readAllBytes(new File(CameraStorage.getJpegPath("S")).toPath()));
        assertFalse(new File(CameraStorage.getDngPath("S")).exists());
    }

    @Test
    public void withoutDataOnlyTheExifOfTheFileInPlaceIsRewritten() throws Exception {
        // 100 zero bytes are not a decodable JPEG, so the save reports failure.
        assertFalse(save("N", new byte[100], ImageFormat.JPEG, null));

        File inPlace = new File(CameraStorage.getJpegPath("P"));
        Files.write(inPlace.toPath(), jpeg(32, 24, Color.BLUE));
        ExifReader exif = new ExifReader();
        exif.readExif(inPlace.getPath());
        // With null data only the EXIF of the existing P.jpg is rewritten. The next line expects
        // no .tmp working copy to remain beside it.
        assertTrue(save("P", null, ImageFormat.JPEG, exif));
        assertFalse(new File(CameraStorage.getJpegPath("P") + ".tmp").exists());
        ExifReader back = new ExifReader();
        back.readExif(inPlace.getPath());
        // orientation 90 is written as 6 and a date is stamped
        assertEquals(6, back.getTagIntValue(ExifReader.TAG_ORIENTATION).intValue());
        // ISO-8859-1 maps each byte to exactly one char, so indexOf scans the raw file bytes for
        // the colon of a date string.
        assertNotEquals(-1, new String(Files.readAllBytes(inPlace.toPath()), "ISO-8859-1").indexOf(":"));
    }
}
