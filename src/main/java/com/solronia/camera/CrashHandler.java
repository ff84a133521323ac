/*
 * Chains an uncaught-exception handler. It first launches the crash screen with the formatted
 * stack trace. It then passes the error to the handler installed before it, or prints the trace
 * when there was none.
 */
package com.solronia.camera;

import android.content.Context;
import android.content.Intent;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The program's uncaught-exception handler: starts CrashActivity with the stack trace in the
 * extra "com.solronia.snap.error", then hands the exception on to the previous handler (which
 * ends the process; CrashActivity runs in its own process).
 */
final class CrashHandler implements Thread.UncaughtExceptionHandler {
    final Context context;
    final Thread.UncaughtExceptionHandler previous;

    CrashHandler(Context context, Thread.UncaughtExceptionHandler previous) {
        this.context = context;
        this.previous = previous;
    }

    /**
     * Installs the handler once per process.
     */
    static void install(Context context) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // The instanceof check stops repeated install calls from wrapping the handler in itself,
        // which would start the crash screen twice for one error.
        if (!(current instanceof CrashHandler)) {
            // The application context is kept, so no activity is held for the life of the process.
            Thread.setDefaultUncaughtExceptionHandler(
                    new CrashHandler(context.getApplicationContext(), current));
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        StringWriter trace = new StringWriter();
        error.printStackTrace(new PrintWriter(trace));
        Intent intent = new Intent(context, CrashActivity.class);
        intent.putExtra("com.solronia.snap.error", trace.toString());
        // NEW_TASK is required to start an activity from a non-activity context; CLEAR_TASK drops
        // the activities of an existing task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        // The previous handler runs only after startActivity, so the crash screen is already
        // requested when that handler takes over.
        if (previous != null) {
            previous.uncaughtException(thread, error);
        } else {
            error.printStackTrace();
        }
    }
}
