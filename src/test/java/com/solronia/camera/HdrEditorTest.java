/*
 * Robolectric tests drive the HDR editor from intent to saved merge. setUp registers a media
 * provider and points camera storage at a temporary folder. editorIntent then writes three
 * flat-grey JPEGs carrying an EXIF orientation and inserts a media row for each one. The first
 * test waits for the preview render, changes the contrast, applies it, and runs the started
 * HdrService itself. It then checks that the merged file's brightness lies between the under and
 * over frames, that its orientation is kept, and that the sources and their rows are gone.
 * runUntil pumps the main looper because render results arrive there.
 */
package com.solronia.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.solronia.snap.data.FakeMediaProvider;
import com.solronia.snap.exif.ExifReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowYuvImage.class)
public class HdrEditorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context ctx;
    private File dir;

    @Before
    public void setUp() throws Exception {
        // Registering the provider under the media authority has to come before any insertNewImage
        // or query, because both reach MediaStore URIs through the content resolver.
        Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
        ctx = RuntimeEnvironment.getApplication();
        dir = tmp.newFolder();
        // Storage points at the fresh temporary folder, which is why the merged file is looked for
        // in dir.
        CameraStorage.updateStorageSettings(ctx, dir.getPath(), "off", "off");
    }

    /** The editor's intent for the three frames (1 normal, 2 under, 3 over), each with a row. */
    private Intent editorIntent(String keep, int orientation) throws Exception {
        Intent intent = new Intent(ctx, HDRActivity.class).putExtra("keep", keep);
        String[] keys = {"normalpath", "underpath", "overpath"};
        // Normal, under and over levels in that order. The under frame is darkest and the over
        // frame brightest, and the luma range checks rely on that.
        int[] levels = {120, 45, 215};
        for (int i = 0; i < 3; i++) {
            File file = jpeg(dir, "IMG_" + (i + 1) + ".jpg", levels[i], orientation);
            // One media row per frame, so three rows exist before the editor runs; the rows()
            // checks count from there.
            Uri row = CameraStorage.insertNewImage(ctx, "IMG_" + (i + 1), 0, 64, 48, 256);
            // Each path extra is paired with "uri1" to "uri3" in the same order as the frames.
            intent.putExtra(keys[i], file.getPath()).putExtra("uri" + (i + 1), row.toString());
        }
        return intent;
    }

    private int rows() {
        try (Cursor c = ctx.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            // Counts every image row in the provider. The tests expect 3 when sources are kept and
            // 1 when only the merge remains.
            return c.getCount();
        }
    }

    /** A 64x48 JPEG of one warm grey level, with an EXIF orientation. */
    static File jpeg(File dir, String name, int level, int orientation) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        // Green and blue at 9/10 and 8/10 of red give a warm grey; level 120 gives rgb(120, 108,
        // 96).
        bitmap.eraseColor(Color.rgb(level, level * 9 / 10, level * 8 / 10));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, bytes);
        ExifReader exif = new ExifReader();
        // The value is an EXIF orientation code, not degrees. The first test writes 6 and expects
        // the activity to report 90.
        exif.setTag(exif.buildTag(ExifReader.TAG_ORIENTATION, orientation));
        exif.updateTags();
        File file = new File(dir, name);
        // The EXIF writer stream wraps the file stream, so the compressed bytes pass through it
        // and the orientation tag ends up in the file.
        try (OutputStream out = exif.getExifWriterStream(new FileOutputStream(file))) {
            out.write(bytes.toByteArray());
        }
        return file;
    }

    static int meanLuma(Bitmap bitmap) {
        long sum = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int c = bitmap.getPixel(x, y);
                // Integer per-mille weights. For rgb(120, 108, 96): (35880 + 63396 + 10944) / 1000
                // = 110.
                sum += (299 * Color.red(c) + 587 * Color.green(c) + 114 * Color.blue(c)) / 1000;
            }
        }
        return (int) (sum / (bitmap.getWidth() * bitmap.getHeight()));
    }

    static int meanLuma(File file) throws Exception {
        byte[] data = java.nio.file.Files.readAllBytes(file.toPath());
        return meanLuma(BitmapFactory.decodeByteArray(data, 0, data.length));
    }

    /**
     * Polls up to 1000 times, 10 ms apart, idling the main looper each time so posted render
     * results are delivered, and fails the test if the condition never holds.
     */
    static void runUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    @Test
    public void editorRendersAndAppliesThenServiceSavesMergeAndDropsSources() throws Exception {
        Intent intent = editorIntent("off", 6);
        File normal = new File(intent.getStringExtra("normalpath"));
        File under = new File(intent.getStringExtra("underpath"));
        File over = new File(intent.getStringExtra("overpath"));
        int underLuma = meanLuma(under);
        int overLuma = meanLuma(over);
        HDRActivity activity = Robolectric.buildActivity(HDRActivity.class, intent).setup().get();
        int shortSide = Math.min(activity.screenWidth, activity.screenHeight);
        // The thumbnail render comes first, then the full preview (short side = screen's).
        runUntil(() -> activity.renderedBitmap != null && !activity.seeking && Math.min(
                activity.renderedBitmap.getWidth(), activity.renderedBitmap.getHeight()) == shortSide);
        // EXIF orientation 6 in the source frames is read as 90 degrees.
        assertEquals(90, activity.orientation);
        assertTrue(activity.reviewView.getDrawable() != null);
        int preview = meanLuma(activity.renderedBitmap);
        // A merge of the three frames has to come out brighter than the under frame and darker
        // than the over frame.
        assertTrue(preview > underLuma && preview < overLuma);

        // A new render replaces the field, so a change of identity signals that the contrast
        // change has been rendered.
        Bitmap before = activity.renderedBitmap;
        activity.primarySeekBar.setProgress(80);
        runUntil(() -> activity.renderedBitmap != before && !activity.seeking);
        assertEquals(80, activity.globalContrast);

        // Applying finishes the activity and hands the merge to HdrService rather than doing it
        // here.
        activity.applyFilterView.performClick();
        assertTrue(activity.isFinishing());
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(HdrService.class.getName(), started.getComponent().getClassName());
        // The keep extra "off" reaches the service as "false".
        assertEquals("false", started.getStringExtra("keep"));

        HdrService service = Robolectric.buildService(HdrService.class, started).create().get();
        // onStartCommand is called by hand after create(). The merge runs on service.worker, so
        // join waits for it before the file checks.
        service.onStartCommand(started, 0, 1);
        service.worker.join();
        // Named after the normal frame IMG_1 with an _HDR suffix, in the storage folder.
        File merged = new File(dir, "IMG_1_HDR.jpg");
        assertTrue(merged.exists());
        int mergedLuma = meanLuma(merged);
        assertTrue(mergedLuma + " in " + underLuma + ".." + overLuma,
                mergedLuma > underLuma && mergedLuma < overLuma);
        ExifReader exif = new ExifReader();
        exif.readExif(merged.getPath());
        assertEquals(6, exif.getTagIntValue(ExifReader.TAG_ORIENTATION).intValue());
        assertFalse(normal.exists() || under.exists() || over.exists());
        // The three source rows are gone, the merged picture's row stays.
        assertEquals(1, rows());
    }

    @Test
    public void cancelKeepsSourcesWhenKeepIsOn() throws Exception {
        Intent intent = editorIntent("on", 1);
        HDRActivity activity = Robolectric.buildActivity(HDRActivity.class, intent).setup().get();
        activity.cancelFilterView.performClick();
        assertTrue(activity.isFinishing());
        // Cancelling with keep "on" leaves all three source rows in place.
        assertEquals(3, rows());
    }
}
