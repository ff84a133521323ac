/*
 * Runs a worker that, once prepared with a capture's time, size and format, creates a new image
 * entry in storage and hands its uri out once. The thread starts itself in the constructor and
 * waits on its own monitor. prepare marks work pending and wakes it, getUri blocks until the
 * pending entry exists, and finish ends the loop. A new entry deletes any uri not yet taken, and a
 * uri still held when the loop ends is deleted too.
 */
package com.solronia.camera;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

final class ThumbnailSaveThread extends Thread {
    private long dateTaken;
    private int format;
    private String title;
    private Uri uri;
    /**
     * True from prepare until run has inserted the entry; getUri waits while it is set.
     */
    private boolean pending;
    private boolean finished;
    private int width;
    private int height;
    private Context mContext;

    public ThumbnailSaveThread() {
        this.start();
    }

    private void deleteOldUri() {
        if (uri != null) {
            Log.i("CAM_PhotoModule", "cleanOldUri:delete:" + uri);
            CameraStorage.deleteImage(mContext, uri);
            uri = null;
        }
    }

    public synchronized void prepare(final Context context, final long time, final int width, final int height, final int rotation, final int format) {
        int w = height;
        int h = width;
        // Only at rotation 0 or 180 do width and height stay: at 90, width 4000 and height 3000 are
        // stored as 3000 wide and 4000 high.
        if (rotation % 180 == 0) {
            w = width;
            h = height;
        }
        this.pending = true;
        this.mContext = context;
        this.dateTaken = time;
        this.width = w;
        this.height = h;
        this.format = format;
        this.notifyAll();
    }

    public synchronized void finish() {
        this.finished = true;
        this.notifyAll();
    }

    public synchronized String getTitle() {
        return this.title;
    }

    /**
     * Clears the uri as it returns it, so a second call before the next prepare gets null and the
     * taken entry is never deleted by this thread.
     */
    public synchronized Uri getUri() {
        while (this.pending) {
            try {
                this.wait();
            } catch (InterruptedException ex) {
            }
        }
        final Uri oldUri = this.uri;
        this.uri = null;
        return oldUri;
    }

    @Override
    public synchronized void run() {
        while (!this.finished) {
            if (!this.pending) {
                try {
                    // wait releases the monitor so prepare and finish can run.
                    this.wait();
                } catch (InterruptedException ex) {
                }
            } else {
                deleteOldUri();
                this.title = CameraUtil.createJpegName(this.dateTaken);
                this.uri = CameraStorage.insertNewImage(this.mContext, this.title, this.dateTaken,
                        this.width, this.height, this.format);
                this.pending = false;
                this.notifyAll();
            }
        }
        deleteOldUri();
    }
}
