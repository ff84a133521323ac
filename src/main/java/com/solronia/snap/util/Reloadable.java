/*
 * Implemented by whoever passes a listener to ThreadPool.submit.
 */
package com.solronia.snap.util;

/**
 * Told on the worker thread when a submitted Job has finished or was cancelled.
 */
public interface Reloadable {
    void onFutureDone(FutureResult future);
}
