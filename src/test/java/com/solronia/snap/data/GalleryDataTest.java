/*
 * Checks the gallery data layer against FakeMediaProvider through GalleryExample.Host. Tests write
 * real JPEG files into the camera folder and into folders under Pictures, then build
 * LocalAlbumSet, LocalAlbum and LocalImage objects and check album order, paging, id lookup,
 * deletion, rotation, details, raw bytes and thumbnails. Work that must run off the main thread
 * goes through host.run, which takes a job lambda. Album ids come from the same lowercased-path
 * hash the provider stores as bucket_id, so an album built here matches the provider's rows.
 */
package com.solronia.snap.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.solronia.camera.CameraStorage;
import com.solronia.camera.DngUtil;
import com.solronia.snap.filtershow.tools.NameFilter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryDataTest {
    private GalleryExample.Host host;
    private ContentResolver resolver;
    private File camera;
    private File trip;

    @Before
    public void setUp() {
        // A new host for each test; the provider's ids still keep rising between tests.
        host = new GalleryExample.Host();
        resolver = host.getContentResolver();
        // The camera album's folder; the camera-first order checks depend on it.
        camera = new File(CameraStorage.storageDirectory);
        trip = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "Trip");
    }

    private int add(File dir, String name, long taken) throws IOException {
        // Every picture is a gray 800x600 JPEG; the taken time, in milliseconds, sets its place in
        // the newest-first order.
        return FakeMediaProvider.addPicture(resolver, new File(dir, name), taken, 800, 600,
                Color.GRAY);
    }

    private LocalImage image(int id) {
        // Builds the item straight from its row; findsItemsById shows this throws a
        // RuntimeException when the row does not exist.
        return new LocalImage(LocalImage.ITEM_PATH.getChild(id), host, id);
    }

    private LocalAlbum album(File dir) {
        // Uses the provider's bucket_id formula, so the album covers exactly the rows in this
        // folder.
        return new LocalAlbum(LocalAlbumSet.PATH_IMAGE.getChild(
                dir.getPath().toLowerCase().hashCode()), host,
                dir.getPath().toLowerCase().hashCode(), true);
    }

    private static List<String> titles(List<LocalMediaObject> items) {
        List<String> titles = new ArrayList<String>();
        for (LocalMediaObject item : items) {
            titles.add(((LocalMediaItem) item).title);
        }
        return titles;
    }

    private int orientationColumn(int id) {
        // Reads the column straight from the provider, without going through any cached item
        // state.
        try (Cursor c = LocalAlbum.queryById(resolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{"orientation"}, id)) {
            assertTrue(c.moveToNext());
            return c.getInt(0);
        }
    }

    @Test
    public void listsAlbumsCameraFirstThenDownloadAndReloadsOnChange() throws Exception {
        File download = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS);
        add(trip, "TRIP_1.jpg", 3000);
        add(download, "DL_1.jpg", 2000);
        add(camera, "IMG_1.jpg", 1000);
        FakeMediaProvider.addRow(resolver, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new File(camera, "VID_1.mp4"), 4000, "video/mp4", 320, 240);

        // PATH_ALL merges images and videos, so the camera album holds IMG_1 and VID_1 and counts
        // 2.
        LocalAlbumSet set = host.loadAlbums(LocalAlbumSet.PATH_ALL);
        assertEquals("Local albums", set.getName());
        // Three albums despite four rows, because the video shares the camera folder.
        assertEquals(3, set.getAlbumCount());
        assertEquals("Camera", set.getAlbum(0).getName());
        assertTrue(set.getAlbum(0).isCameraAlbum());
        assertEquals(2, set.getAlbum(0).getMediaItemCount());
        assertEquals("Download", set.getAlbum(1).getName());
        // Camera and Download come first even though Trip has the newest picture.
        assertEquals("Trip", set.getAlbum(2).getName());
        assertFalse(set.getAlbum(2).isCameraAlbum());

        AtomicInteger told = new AtomicInteger();
        MediaSet.ContentListener listener = told::incrementAndGet;
        set.addContentListener(listener);
        // Inserting into a new Party folder makes the provider notify observers, and the listener
        // on the set is told.
        add(new File(trip.getParentFile(), "Party"), "P_1.jpg", 5000);
        assertTrue(told.get() > 0);
        host.reload(set);
        // Only after reload does the set see the fourth album, which lands right after Camera and
        // Download.
        assertEquals(4, set.getAlbumCount());
        assertEquals("Party", set.getAlbum(2).getName());
    }

    @Test
    public void hiddenAlbumIsLeftOut() throws Exception {
        add(camera, "IMG_1.jpg", 1000);
        add(trip, "TRIP_1.jpg", 2000);
        host.getAppContext().getSharedPreferences("snap_hidden", 0).edit()
                .putString("hide", "/x:" + album(trip).getPath().key).commit();

        LocalAlbumSet set = host.loadAlbums(LocalAlbumSet.PATH_IMAGE);
        assertEquals(1, set.getAlbumCount());
        assertEquals("Camera", set.getAlbum(0).getName());
    }

    @Test
    public void pagesNewestTakenFirstAndMergesVideos() throws Exception {
        // a and b share taken time 1000; the expected order c, b, a, d puts the later-added b
        // first.
        add(camera, "IMG_a.jpg", 1000);
        add(camera, "IMG_b.jpg", 1000);
        add(camera, "IMG_c.jpg", 3000);
        add(camera, "IMG_d.jpg", 500);
        LocalAlbum album = album(camera);
        assertEquals(4, album.getMediaItemCount());
        assertEquals(Arrays.asList("IMG_c", "IMG_b"), titles(host.run(jc -> album.getMediaItem(0, 2))));
        assertEquals(Arrays.asList("IMG_a", "IMG_d"), titles(host.run(jc -> album.getMediaItem(2, 2))));
        // An offset at the item count returns an empty page and not an error.
        assertEquals(0, host.<List<?>>run(jc -> album.getMediaItem(4, 2)).size());

        FakeMediaProvider.addRow(resolver, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new File(camera, "VID_1.mp4"), 2000, "video/mp4", 320, 240);
        MediaSet combo = host.loadAlbums(LocalAlbumSet.PATH_ALL).getAlbum(0);
        assertEquals(5, combo.getMediaItemCount());
        // In the merged album the video at 2000 falls between IMG_c (3000) and IMG_b, so the page
        // from offset 1 starts with it.
        assertEquals(Arrays.asList("VID_1", "IMG_b", "IMG_a"), titles(host.run(jc -> combo.getMediaItem(1, 3))));
    }

    @Test
    public void findsItemsById() throws Exception {
        int a = add(camera, "IMG_1.jpg", 1000);
        add(trip, "TRIP_1.jpg", 2000);
        int c = add(camera, "IMG_3.jpg", 3000);
        LocalImage first = image(a);
        assertEquals("IMG_1", first.title);
        assertEquals(800, first.getWidth());
        assertEquals(new File(camera, "IMG_1.jpg").getPath(), first.getFilePath());

        // Ids are looked up in the given order; c+1000 has no row and yields a null entry.
        LocalMediaObject[] items = LocalAlbum.queryItemsByIds(host, true,
                new ArrayList<Integer>(Arrays.asList(a, c, c + 1000)));
        // The same instance comes back, so items are shared by path and not rebuilt.
        assertSame(first, items[0]);
        assertEquals("IMG_3", ((LocalImage) items[1]).title);
        assertNull(items[2]);
        try {
            image(c + 1000);
            fail();
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void deletesAlbum() throws Exception {
        add(camera, "IMG_1.jpg", 1000);
        add(camera, "IMG_2.jpg", 2000);
        add(trip, "TRIP_1.jpg", 3000);
        LocalAlbum album = album(camera);
        // The version is captured before the delete so the change can be checked after it.
        long version = album.getDataVersion();
        assertEquals(2, album.getMediaItemCount());
        host.run(jc -> {
            album.delete();
            return null;
        });
        assertNotEquals(version, album.getDataVersion());
        assertEquals(0, album.getMediaItemCount());
        // Deleting the camera album leaves the Trip album's row in place.
        assertEquals(1, album(trip).getMediaItemCount());
    }

    @Test
    public void rotatesExifAndOrientationColumn() throws Exception {
        int id = add(camera, "IMG_1.jpg", 1000);
        LocalAlbum album = album(camera);
        // The item comes from paging, so the later assertSame shows that paging again returns this
        // same object.
        LocalImage image = (LocalImage) host.<List<?>>run(jc -> album.getMediaItem(0, 1)).get(0);
        host.run(jc -> {
            // Rotation writes both the orientation column and the file's EXIF tag.
            image.rotateImage(90);
            return null;
        });
        assertEquals(90, orientationColumn(id));
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, new ExifInterface(image.getFilePath())
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));

        // Paging again refreshes the same item from its changed row.
        assertSame(image, host.<List<?>>run(jc -> album.getMediaItem(0, 1)).get(0));
        assertEquals(90, image.getRotation());
        host.run(jc -> {
            // From 90, rotating by -180 gives -90, which is normalised to 270 in both the column
            // and the EXIF tag.
            image.rotateImage(-180);
            return null;
        });
        assertEquals(270, orientationColumn(id));
        assertEquals(ExifInterface.ORIENTATION_ROTATE_270, new ExifInterface(image.getFilePath())
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        try {
            // Outside host.run the call is on the main thread and throws IllegalStateException.
            image.rotateImage(90);
            fail("main thread");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void deletesImageWithItsSidecarsOnly() throws Exception {
        int id = add(camera, "IMG_1.jpg", 1000);
        // Sidecar files in .edits are matched to the image by name.
        File edits = new File(camera, ".edits");
        edits.mkdirs();
        File own = new File(edits, "IMG_1.png");
        File ownVersion = new File(edits, "IMG_1.v2.jpg");
        File other = new File(edits, "IMG_10.png");
        for (File f : new File[]{own, ownVersion, other}) {
            assertTrue(f.createNewFile());
        }
        // IMG_1_b.jpg is rejected for the base IMG_1; the delete below removes IMG_1.png and
        // IMG_1.v2.jpg but keeps IMG_10.png.
        assertFalse(new NameFilter("IMG_1").accept(edits, "IMG_1_b.jpg"));

        LocalImage image = image(id);
        host.run(jc -> {
            image.delete();
            return null;
        });
        assertFalse(own.exists());
        assertFalse(ownVersion.exists());
        assertTrue(other.exists());
        assertEquals(0, album(camera).getMediaItemCount());
    }

    @Test
    public void deliversDetailsWithExifOnMainThread() throws Exception {
        int id = add(camera, "IMG_1.jpg", 1000);
        File file = new File(camera, "IMG_1.jpg");
        // Writes a maker tag into the JPEG, so the details have to come from the file's EXIF.
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_MAKE, "Acme");
        exif.saveAttributes();
        LocalImage image = image(id);

        MediaDetails[] got = new MediaDetails[1];
        Thread[] thread = new Thread[1];
        image.updateDetails(details -> {
            got[0] = details;
            thread[0] = Thread.currentThread();
        });
        // The callback is posted to the main looper from another thread, so the loop sleeps and
        // idles, for up to 500 × 10 ms = 5 s.
        for (int i = 0; got[0] == null && i < 500; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertSame(Looper.getMainLooper().getThread(), thread[0]);
        // Orientation 0 comes from the column's default, since the picture was never rotated.
        assertEquals(0, got[0].getDetail(MediaDetails.INDEX_ORIENTATION));
        assertEquals("IMG_1", got[0].getDetail(MediaDetails.INDEX_TITLE));
        assertEquals("Acme", got[0].getDetail(MediaDetails.INDEX_MAKE));
    }

    @Test
    public void readsRawBytes() throws Exception {
        int id = add(camera, "IMG_1.jpg", 1000);
        LocalImage image = image(id);
        // The raw data job returns exactly the bytes on disk.
        assertArrayEquals(Files.readAllBytes(new File(image.getFilePath()).toPath()),
                (byte[]) host.run(image.createRawDataJob()));
    }

    @Test
    public void makesThumbnailsIncludingLabelledDng() throws Exception {
        LocalImage jpeg = image(add(camera, "IMG_1.jpg", 1000));
        // Type 1 scales the 800x600 picture to 640x480, keeping 4:3; type 2 gives a 200x200
        // square.
        Bitmap screen = host.run(jpeg.createThumbnailJob(1));
        assertEquals(640, screen.getWidth());
        assertEquals(480, screen.getHeight());
        Bitmap micro = host.run(jpeg.createThumbnailJob(2));
        assertEquals(200, micro.getWidth());
        assertEquals(200, micro.getHeight());

        File dng = new File(camera, "RAW_1.dng");
        try (FileOutputStream out = new FileOutputStream(dng)) {
            // writeDng returns true once the file is written from a zero-filled buffer sized by
            // the layout table; the row then declares it 1936x1096.
            assertTrue(DngUtil.writeDng(out, new byte[DngUtil.rawLayouts[4][0]], 0));
        }
        LocalImage raw = image(FakeMediaProvider.addRow(resolver,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, dng, 2000, "image/x-adobe-dng",
                1936, 1096));
        // A DNG thumbnail is not decoded from the file; it is a black frame with a bright label,
        // still 640 wide.
        Bitmap labelled = host.run(raw.createThumbnailJob(1));
        assertEquals(640, labelled.getWidth());
        // A black frame: only the centred "RAW" label is bright.
        assertEquals(Color.BLACK, labelled.getPixel(5, 5));
        int bright = 0;
        for (int x = 0; x < 640; x++) {
            // Counts pixels on the middle row with red above 200; more than 20 shows the label was
            // drawn across the centre.
            if (Color.red(labelled.getPixel(x, labelled.getHeight() / 2)) > 200) {
                bright++;
            }
        }
        assertTrue(bright > 20);
    }
}
