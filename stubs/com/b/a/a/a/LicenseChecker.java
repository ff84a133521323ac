// Stand-in for the licensing library's checker and the licence server behind it. This server
// knows no licence: every check is refused with NOT_LICENSED (561). There is no key, setting or
// flag that changes the answer.
package com.b.a.a.a;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
    public static final int NOT_LICENSED = 561;

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The context is dropped here, whereas the library's checker keeps its context to reach the
     * licensing service.
     */
    public LicenseChecker(Context context) {
    }

    /**
     * Asks the server; the answer arrives later on the main thread.
     */
    public void checkAccess(final m callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.B(NOT_LICENSED);
            }
        });
    }
}
