/*
 * Services the data classes need from the hosting activity: content access, resources, the main
 * looper, the object registry, a thread pool and the app context.
 */
package com.solronia.snap.app;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;

import com.solronia.snap.data.DataManager;
import com.solronia.snap.util.ThreadPool;

/**
 * What the data layer asks of the gallery host.
 */
public interface GalleryActivity {
    ContentResolver getContentResolver();

    Resources getResources();

    Looper getMainLooper();

    DataManager getDataManager();

    ThreadPool getThreadPool();

    Context getAppContext();

    /** Null when nothing is being selected. */
    Object getSelectionManager();
}
