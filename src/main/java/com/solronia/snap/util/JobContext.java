/*
 * Implemented by FutureResult; a Job uses it to stop early or to undo blocking work on cancel.
 */
package com.solronia.snap.util;

/**
 * What a running Job can ask of its run: whether it was cancelled, and a hook called on cancel.
 */
public interface JobContext {
    boolean isCancelled();

    void setCancelListener(CancelListener listener);

    interface CancelListener {
        void onCancel();
    }
}
