// Stand-in for the support library's ActivityCompat (AAR only): hands on to the platform call.
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Always the platform call, which needs API 23; below API 23 the support library answers
        // by itself with grant results instead.
        activity.requestPermissions(permissions, requestCode);
    }
}
