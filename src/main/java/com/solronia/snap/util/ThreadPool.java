/*
 * Runs jobs on a fixed set of worker threads. submit wraps the job in a FutureResult, queues it on
 * the executor and returns the FutureResult at once. The caller can wait with get(), call
 * cancel(), or wait for the listener.
 */
package com.solronia.snap.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs Jobs on worker threads. submit returns before the job runs, and the listener is told on
 * the worker once it is done.
 */
public class ThreadPool {
    private final ExecutorService executor;

    public ThreadPool(int threads) {
        // Extra jobs wait in the executor's queue until a worker frees up.
        executor = Executors.newFixedThreadPool(threads);
    }

    public FutureResult submit(Job job, Reloadable listener) {
        FutureResult future = new FutureResult(job, listener);
        executor.execute(future);
        return future;
    }
}
