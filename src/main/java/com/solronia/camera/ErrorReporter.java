/*
 * Turns a numeric request-failure code into an error log line under the CameraManager tag. Unknown
 * codes fall back to the generic word, so code 7 logs "request failed (7)".
 */
package com.solronia.camera;

import android.util.Log;

/**
 * Logs a camera request that failed: 2 = setParameters, 3 = startPreview, 4 = getParameters.
 */
final class ErrorReporter {
    private ErrorReporter() {
    }

    static void reportError(int code) {
        String what;
        switch (code) {
        case 2:
            what = "setParameters";
            break;
        case 3:
            what = "startPreview";
            break;
        case 4:
            what = "getParameters";
            break;
        default:
            what = "request";
            break;
        }
        Log.e("CameraManager", what + " failed (" + code + ")");
    }
}
