/*
 * Computes the MediaStore bucket id of five fixed folders: camera, downloads, imported,
 * screenshots and edited online photos. The static block fills all five when the class is first
 * used, and refresh() recomputes them all from the current paths. A caller compares these ids with
 * the bucket id of a media row. Lower-casing uses the default locale, so the same path can hash
 * differently under a different locale.
 */
package com.solronia.snap.util;

import android.os.Environment;

import com.solronia.camera.CameraStorage;

/**
 * MediaStore bucket ids of the well-known folders: the hash of the lower-cased folder path.
 * CAMERA follows CameraStorage.storageDirectory, which calls refresh() when it changes.
 */
public final class BucketIds {
    public static int CAMERA;
    public static int DOWNLOAD;
    public static int IMPORTED;
    public static int SCREENSHOT;
    public static int EDITED_ONLINE_PHOTOS;

    static {
        // Runs when the class first loads, so the fields hold real ids before the first read.
        refresh();
    }

    private BucketIds() {
    }

    public static void refresh() {
        // Imported and EditedOnlinePhotos sit directly under the external storage root.
        String root = Environment.getExternalStorageDirectory().toString();
        CAMERA = bucketId(CameraStorage.storageDirectory);
        DOWNLOAD = bucketId(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS).toString());
        IMPORTED = bucketId(root + "/Imported");
        SCREENSHOT = bucketId(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES) + "/Screenshots");
        EDITED_ONLINE_PHOTOS = bucketId(root + "/EditedOnlinePhotos");
    }

    /**
     * Two paths that differ only in letter case get the same id.
     */
    private static int bucketId(String path) {
        return path.toLowerCase().hashCode();
    }
}
