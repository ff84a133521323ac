/*
 * Loads an item's details off the main thread. requestDetails submits a job that calls getDetails
 * on the host's thread pool. When the future completes, it posts the result to a Handler on the
 * main looper, so the DetailsListener is always called on the main thread.
 */
package com.solronia.snap.app;

import android.os.Handler;

import com.solronia.snap.data.DetailsListener;
import com.solronia.snap.data.LocalMediaObject;
import com.solronia.snap.data.MediaDetails;
import com.solronia.snap.util.Reloadable;
import com.solronia.snap.util.FutureResult;
import com.solronia.snap.util.Job;
import com.solronia.snap.util.JobContext;

/**
 * Reads an item's details on the host's thread pool and hands them over on the main looper.
 */
public class DetailsHelper {
    private final LocalMediaObject item;

    public DetailsHelper(LocalMediaObject item) {
        this.item = item;
    }

    public void requestDetails(GalleryActivity activity, final DetailsListener listener) {
        // The Handler is built here, before submitting, and is bound to the main looper rather
        // than the caller's thread, so posting from the pool's callback reaches the main thread.
        final Handler handler = new Handler(activity.getMainLooper());
        activity.getThreadPool().submit(new Job() {
            @Override
            public Object run(JobContext jc) {
                return item.getDetails();
            }
        }, new Reloadable() {
            @Override
            public void onFutureDone(FutureResult future) {
                // The cast holds because the job above returns item.getDetails(); only delivery to
                // the listener is posted.
                final MediaDetails details = (MediaDetails) future.get();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDetailsAvailable(details);
                    }
                });
            }
        });
    }
}
