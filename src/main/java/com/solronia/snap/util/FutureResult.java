/*
 * Wraps one Job as the Runnable that ThreadPool executes, and as the JobContext the job sees.
 * run() skips the job if it was already cancelled, stores its result or null under the lock, wakes
 * any get() callers and then tells the listener. cancel() and setCancelListener() share the lock,
 * so the cancel hook fires exactly once, whichever of them comes first.
 */
package com.solronia.snap.util;

import android.util.Log;

/**
 * One submitted Job: its context while it runs, and its result afterwards. get() waits for the
 * run; a cancelled job that has not started yields null.
 */
public class FutureResult implements Runnable, JobContext {
    private final Job job;
    private final Reloadable listener;
    /**
     * Volatile because the job polls isCancelled() from its worker without taking the lock.
     */
    private volatile boolean cancelled;
    private CancelListener cancelListener;
    private boolean done;
    private Object result;

    FutureResult(Job job, Reloadable listener) {
        this.job = job;
        this.listener = listener;
    }

    @Override
    public void run() {
        Object value = null;
        // A job cancelled before it starts never runs, but it is still marked done and the
        // listener is still told.
        if (!cancelled) {
            try {
                value = job.run(this);
            } catch (Throwable t) {
                Log.w("FutureResult", "job failed", t);
            }
        }
        // Sets the result and done flag under the lock so that a waiting get() sees both once it
        // wakes.
        synchronized (this) {
            result = value;
            done = true;
            notifyAll();
        }
        // Called outside the lock, on the worker thread.
        if (listener != null) {
            listener.onFutureDone(this);
        }
    }

    public synchronized void cancel() {
        // A second cancel returns at once, so the hook runs only once.
        if (cancelled) {
            return;
        }
        cancelled = true;
        if (cancelListener != null) {
            cancelListener.onCancel();
        }
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public synchronized void setCancelListener(CancelListener listener) {
        cancelListener = listener;
        // A listener set after cancel() fires at once, so a late hook still hears about the
        // cancel.
        if (cancelled && listener != null) {
            listener.onCancel();
        }
    }

    public synchronized Object get() {
        while (!done) {
            try {
                wait();
            } catch (InterruptedException e) {
                // Restores the interrupt flag and gives up with null, just as for a cancelled job.
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return result;
    }
}
