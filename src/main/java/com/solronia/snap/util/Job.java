/*
 * The work that FutureResult.run() calls once on a pool thread.
 */
package com.solronia.snap.util;

/**
 * A unit of background work run by ThreadPool; the result goes to FutureResult.get().
 */
public interface Job {
    Object run(JobContext jc);
}
