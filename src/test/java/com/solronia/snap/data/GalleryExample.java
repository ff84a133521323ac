/*
 * Fills a fake MediaStore with five pictures, two under the camera folder and three under
 * Pictures/Trip, then loads every album through a LocalAlbumSet and prints each album with its
 * item count. It then saves a thumbnail of album 0's first item as a PNG. Host stands in for the
 * gallery activity: it registers the fake provider, lends out the test application's resolver,
 * resources and looper, and owns the two-thread pool and DataManager that the data classes ask
 * for. The order matters: build Host, add the pictures, load the albums, then run the item and
 * thumbnail jobs through Host.run, which blocks on the pool.
 */
package com.solronia.snap.data;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.solronia.camera.CameraStorage;
import com.solronia.snap.app.GalleryActivity;
import com.solronia.snap.util.Job;
import com.solronia.snap.util.ThreadPool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * A gallery host's part: lists the albums of a MediaStore holding five pictures in two folders,
 * each with its count (Camera first although Trip holds the newest), and writes the newest Camera
 * picture's thumbnail to target/gallery-thumbnail.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryExample {

    @Test
    public void listAlbumsAndWriteThumbnail() throws Exception {
        // Built before any picture is added, because its constructor registers the fake provider
        // under MediaStore's authority and sets up camera storage before storageDirectory is read
        // on the next line.
        Host host = new Host();
        ContentResolver resolver = host.getContentResolver();
        File camera = new File(CameraStorage.storageDirectory);
        File trip = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "Trip");
        FakeMediaProvider.addPicture(resolver, new File(camera, "IMG_1.jpg"), 1000, 800, 600,
                Color.BLUE);
        FakeMediaProvider.addPicture(resolver, new File(camera, "IMG_2.jpg"), 2000, 800, 600,
                Color.RED);
        // i runs from 1 to 3, giving TRIP_1.jpg to TRIP_3.jpg with third arguments 2001, 2002 and
        // 2003, all above both Camera values.
        for (int i = 1; i <= 3; i++) {
            FakeMediaProvider.addPicture(resolver, new File(trip, "TRIP_" + i + ".jpg"), 2000 + i, 400,
                    300, Color.GREEN);
        }

        // Returns only after the first load has finished, so the album count and the per-album
        // counts read below are already filled in.
        LocalAlbumSet albums = host.loadAlbums(LocalAlbumSet.PATH_ALL);
        System.out.println(albums.getName() + ":");
        // With the pictures above, this prints two albums holding 2 and 3 items.
        for (int i = 0; i < albums.getAlbumCount(); i++) {
            MediaSet album = albums.getAlbum(i);
            System.out.println("  " + album.getName() + " (" + album.getMediaItemCount() + ")");
        }

        MediaSet first = albums.getAlbum(0);
        // getMediaItem(0, 1) asks for at most one item from the start of album 0, and get(0) fails
        // if that album came back empty.
        LocalMediaObject newest = host.run(jc -> first.getMediaItem(0, 1).get(0));
        // The thumbnail job also runs on the pool, and its Bitmap comes back through the unchecked
        // cast in Host.run.
        Bitmap thumbnail = host.run(newest.createThumbnailJob(1));
        File out = new File("target/gallery-thumbnail.png");
        // Creates target if it is missing; the false result when it already exists is ignored.
        out.getParentFile().mkdirs();
        // PNG is lossless, so Android ignores the quality value 100, and try-with-resources closes
        // the file even if compress throws.
        try (FileOutputStream stream = new FileOutputStream(out)) {
            thumbnail.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("thumbnail of " + newest.getFilePath() + ": " + thumbnail.getWidth()
                + "x" + thumbnail.getHeight() + " -> " + out.getAbsolutePath());
    }

    /**
     * The gallery host over the test application, with the fake MediaStore registered.
     */
    static final class Host implements GalleryActivity {
        /**
         * Robolectric's application for this test; the resolver, resources, looper and app context
         * below all come from it.
         */
        final Application app = RuntimeEnvironment.getApplication();
        /**
         * Also returned by getThreadPool, so loads started through the host and jobs passed to run
         * share these two workers.
         */
        final ThreadPool pool = new ThreadPool(2);
        final DataManager dataManager = new DataManager();

        Host() {
            // From here on, Robolectric sends resolver calls for MediaStore's authority to a
            // FakeMediaProvider instance; without this, the pictures the test adds would have
            // nowhere to go.
            Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
            // The camera saves to DCIM/Camera of this run's storage; BucketIds.CAMERA follows.
            CameraStorage.updateStorageSettings(app, "Default", "on", "off");
        }

        /** Runs the job on a worker and waits: MediaStore work must stay off the main thread. */
        @SuppressWarnings("unchecked")
        <T> T run(Job job) {
            // get() blocks the caller until the job returns, and a wrong T only shows up as a
            // ClassCastException where the result is assigned.
            return (T) pool.submit(job, null).get();
        }

        /** Creates the set and waits until its first load is in. */
        LocalAlbumSet loadAlbums(MediaPath path) throws InterruptedException {
            LocalAlbumSet set = new LocalAlbumSet(path, this);
            reload(set);
            return set;
        }

        /**
         * Waits out one load: getDataVersion is called first, the loop polls isLoading every 5 ms
         * until it is false, the main looper then runs whatever was posted to it, and
         * getDataVersion is called again to read the result in.
         */
        void reload(LocalAlbumSet set) throws InterruptedException {
            set.getDataVersion();
            while (set.isLoading()) {
                Thread.sleep(5);
            }
            // Under Robolectric, work posted to the main looper waits until the test idles it, so
            // without this any result the load handed to the main thread would stay queued.
            shadowOf(Looper.getMainLooper()).idle();
            set.getDataVersion();
        }

        /**
         * This and the accessors below hand out the test application's own objects, or the host's
         * pool and DataManager.
         */
        @Override
        public ContentResolver getContentResolver() {
            return app.getContentResolver();
        }

        @Override
        public Resources getResources() {
            return app.getResources();
        }

        @Override
        public Looper getMainLooper() {
            return app.getMainLooper();
        }

        @Override
        public DataManager getDataManager() {
            return dataManager;
        }

        @Override
        public ThreadPool getThreadPool() {
            return pool;
        }

        @Override
        public Context getAppContext() {
            return app;
        }

        @Override
        public Object getSelectionManager() {
            // No selection manager is supplied, so callers always get null.
            return null;
        }
    }
}
