/*
 * Runs the full-size HDR merge in a background service. Each start command spawns a worker thread
 * that decodes the under, over and normal frames named in the extras, loads them into the native
 * frame slots, merges them into one NV21 buffer and stores that buffer as a new JPEG picture. The
 * native steps run while holding the HDRActivity class lock, so they never overlap other code that
 * locks on that class. The normal frame's EXIF goes onto the result, and the worker stops its own
 * start id when it is done.
 */
package com.solronia.camera;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.solronia.snap.exif.ExifReader;

import java.io.File;
import java.io.IOException;

/**
 * Renders the full-size HDR merge with the settings HDRActivity sends, saves it as a new picture
 * with the normal frame's EXIF and, when "keep" is "false", deletes the three sources.
 */
public class HdrService extends Service {
    private static final String TAG = "HdrService";
    /**
     * Each start command overwrites this with a new thread, so it holds only the latest worker.
     */
    Thread worker;

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // Without extras there is nothing to render, so only this start id is stopped.
        if (intent == null || intent.getExtras() == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        worker = new Thread() {
            @Override
            public void run() {
                render(intent.getExtras());
                // stopSelf(startId) stops the service only when this is the newest start id, so a
                // later start command that is still rendering keeps it running.
                stopSelf(startId);
            }
        };
        worker.start();
        // A render lost to a process kill is not redelivered.
        return START_NOT_STICKY;
    }

    /**
     * The extras carry numbers as strings. A missing key gives null, and Integer.parseInt(null)
     * throws NumberFormatException, so both that and text such as "abc" give def.
     */
    private static int intExtra(Bundle extras, String key, int def) {
        try {
            return Integer.parseInt(extras.getString(key));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private void render(Bundle extras) {
        String underPath = extras.getString("underpath");
        String normalPath = extras.getString("normalpath");
        String overPath = extras.getString("overpath");
        // The orientation is 0 when unset.
        int orientation = intExtra(extras, "orient", 0);
        byte[] nv21;
        int width;
        int height;
        // Decoding, loading the native slots and the merge all happen under the HDRActivity class
        // lock; EXIF reading and saving happen after it is released.
        synchronized (HDRActivity.class) {
            Bitmap under = HDRActivity.decodeFile(underPath);
            Bitmap over = HDRActivity.decodeFile(overPath);
            Bitmap normal = HDRActivity.decodeFile(normalPath);
            // On a failed decode the worker still reaches stopSelf after this return.
            if (under == null || over == null || normal == null) {
                Log.e(TAG, "Cannot decode the sources");
                return;
            }
            // NV21 needs even sides.
            width = under.getWidth() & ~1;
            // Example: a 4001 x 3001 frame gives 4000 x 3000.
            height = under.getHeight() & ~1;
            // All three frames are loaded at the under frame's size, into slots 0, 1 and 2.
            PhotoModule.nativeBitmaptoFrame(under, width, height, 0);
            PhotoModule.nativeBitmaptoFrame(over, width, height, 1);
            PhotoModule.nativeBitmaptoFrame(normal, width, height, 2);
            // The bitmaps are recycled once their pixels are in the native slots.
            under.recycle();
            over.recycle();
            normal.recycle();
            // NV21 uses a full-size luma plane plus half as much chroma: 4000 x 3000 gives
            // 12,000,000 + 6,000,000 = 18,000,000 bytes.
            nv21 = new byte[width * height + width * height / 2];
            // A missing or unparsable setting falls back to the default written beside it here.
            PhotoModule.nativeHDR(nv21, intExtra(extras, "contrast", 0), PhotoModule.hdrMode,
                    intExtra(extras, "saturation", 0), intExtra(extras, "gcontrast", 0),
                    intExtra(extras, "scaling", -1), intExtra(extras, "threshold", -1),
                    intExtra(extras, "antighosting", 32), intExtra(extras, "filtersize", 100));
        }
        ExifReader exif = new ExifReader();
        try {
            exif.readExif(normalPath);
        } catch (IOException e) {
            // Without EXIF the picture is still saved, with an empty reader.
            Log.w(TAG, "No EXIF in " + normalPath);
        }
        String name = new File(normalPath).getName();
        // Example: "IMG_1.jpg" gives "IMG_1_HDR" and "noext" gives "noext_HDR". In ".hidden" the
        // dot is at index 0, so the whole name is kept: ".hidden_HDR".
        String title = name.substring(0, name.lastIndexOf('.') > 0 ? name.lastIndexOf('.') : name.length())
                + "_HDR";
        // A row is inserted first, and updateImage then encodes the NV21 buffer into it at quality
        // jpegq (95 when unset).
        Uri uri = CameraStorage.insertNewImage(this, title, System.currentTimeMillis(), width, height,
                ImageFormat.JPEG);
        if (uri != null && CameraStorage.updateImage(this, getContentResolver(), uri, title, null,
                orientation, nv21, width, height, ImageFormat.NV21, intExtra(extras, "jpegq", 95), exif)) {
            // The new picture is announced only when both the insert and the update succeeded.
            CameraUtil.broadcastNewPicture(this, uri);
        }
        // HDRActivity sends keep as Boolean.toString: "false" drops the sources.
        if ("false".equals(extras.getString("keep"))) {
            // The sources' rows are removed through CameraStorage first, then their three files. A
            // missing uri is skipped, and the result of each file delete is ignored.
            for (String key : new String[] {"uri1", "uri2", "uri3"}) {
                if (extras.getString(key) != null) {
                    CameraStorage.deleteImage(this, Uri.parse(extras.getString(key)));
                }
            }
            for (String path : new String[] {underPath, normalPath, overPath}) {
                new File(path).delete();
            }
        }
    }
}
