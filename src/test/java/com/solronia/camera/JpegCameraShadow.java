package com.solronia.camera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

/**
 * Camera device stand-in for tests: on top of Robolectric's ShadowCamera, autofocus completes
 * (focused) on the main looper as a device would, and takePicture (three or four callbacks)
 * delivers a real JPEG of the picture size, encoded from a generated frame (needs NATIVE graphics).
 */
@Implements(Camera.class)
public class JpegCameraShadow extends ShadowCamera {
    @RealObject
    Camera camera;

    @Implementation
    @Override
    protected void autoFocus(final Camera.AutoFocusCallback cb) {
        super.autoFocus(cb);
        if (cb != null) {
            new Handler(Looper.getMainLooper()).post(() -> cb.onAutoFocus(true, camera));
        }
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
            Camera.PictureCallback jpeg) {
        takePicture(shutter, raw, null, jpeg);
    }

    /** Shutter, raw (no data), postview (no data), then the JPEG, as a device delivers them. */
    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
            Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
        Camera.Parameters p = getParameters();
        if (shutter != null) {
            shutter.onShutter();
        }
        if (raw != null) {
            raw.onPictureTaken(null, camera);
        }
        if (postview != null) {
            postview.onPictureTaken(null, camera);
        }
        if (jpeg != null) {
            int quality = p.get("jpeg-quality") == null ? 90 : p.getJpegQuality();
            jpeg.onPictureTaken(frame(p.getPictureSize().width, p.getPictureSize().height,
                    quality), camera);
        }
    }

    static byte[] frame(int width, int height, int quality) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setShader(new LinearGradient(0, 0, width, height, Color.BLUE, Color.YELLOW,
                Shader.TileMode.CLAMP));
        new Canvas(bitmap).drawRect(0, 0, width, height, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }
}
