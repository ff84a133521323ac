/*
 * Background worker that inserts a video row into the media store when asked and hands the
 * resulting Uri to a caller waiting in getUri. All fields are guarded by the object's monitor.
 * requestInsert raises a pending flag and wakes run, run performs the insert and clears the flag,
 * and getUri blocks until that happens. Any result nobody collected is deleted before the next
 * insert and after finish ends the loop.
 */
package com.solronia.camera;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.util.Log;

final class VideoInsertThread extends Thread {
    private boolean insertPending;
    private boolean finished;
    private ContentResolver resolver;
    private ContentValues values;
    private Uri resultUri;

    /**
     * The thread starts as soon as it is constructed.
     */
    public VideoInsertThread() {
        start();
    }

    private void deleteResult() {
        if (resultUri != null) {
            resolver.delete(resultUri, null, null);
            resultUri = null;
        }
    }

    public final synchronized void requestInsert(final ContentResolver resolver, final ContentValues values) {
        insertPending = true;
        this.resolver = resolver;
        // The values are copied, so later changes by the caller do not affect the pending insert.
        this.values = new ContentValues(values);
        notifyAll();
    }

    public final synchronized void finish() {
        finished = true;
        notifyAll();
    }

    public final synchronized Uri getUri() {
        while (insertPending) {
            try {
                wait();
            } catch (final InterruptedException ex) {
            }
        }
        final Uri result = resultUri;
        // Clearing the field hands the row to the caller, so deleteResult will not remove it.
        resultUri = null;
        return result;
    }

    @Override
    public final synchronized void run() {
        while (!finished) {
            if (!insertPending) {
                try {
                    wait();
                    continue;
                } catch (final InterruptedException ex) {
                    continue;
                }
            }
            deleteResult();
            final Uri videoTable = Uri.parse("content://media/external/video/media");
            try {
                // When the insert fails, resultUri stays null because deleteResult already cleared
                // it, so getUri returns null.
                resultUri = resolver.insert(videoTable, values);
            } catch (final Exception ex) {
                Log.i("CAM_PhotoModule", "Failed to insert");
            }
            insertPending = false;
            notifyAll();
        }
        deleteResult();
    }
}
