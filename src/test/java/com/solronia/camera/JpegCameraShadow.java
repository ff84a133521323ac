/*
 * Replaces two Camera behaviours for Robolectric tests. autoFocus keeps ShadowCamera's handling
 * and then posts a successful result to the main looper. The three-callback takePicture forwards
 * to the four-callback form with no postview. That form runs the callbacks in order and hands the
 * JPEG callback bytes built by frame from the current parameters.
 */
package com.solronia.camera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Looper;

import com.solronia.snap.exif.ExifReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Camera device stand-in for tests: on top of Robolectric's ShadowCamera, autofocus completes
 * (focused) on the main looper as a device would, and takePicture (three or four callbacks)
 * delivers a real JPEG of the picture size, encoded from a generated frame (needs NATIVE graphics)
 * as bright as the exposure compensation makes it, with the rotation parameter as its EXIF
 * orientation and the date, as a device writes them.
 */
@Implements(Camera.class)
public class JpegCameraShadow extends ShadowCamera {
    /**
     * The shadowed Camera, passed back to every callback.
     */
    @RealObject
    Camera camera;

    @Implementation
    @Override
    protected void autoFocus(final Camera.AutoFocusCallback cb) {
        // super keeps ShadowCamera's own autofocus handling. The posted callback fires only when
        // the test idles the main looper, never inside this call.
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
        // Parameters are read once before any callback, so a callback that changes them does not
        // affect this picture.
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
            // Absent keys fall back to quality 90 and rotation 0 instead of being parsed.
            int quality = p.get("jpeg-quality") == null ? 90 : p.getJpegQuality();
            int rotation = p.get("rotation") == null ? 0 : p.getInt("rotation");
            // The EV is index times step; index 2 with step 0.5 gives 1.0.
            float ev = p.getExposureCompensation() * p.getExposureCompensationStep();
            jpeg.onPictureTaken(frame(p.getPictureSize().width, p.getPictureSize().height,
                    quality, rotation, ev), camera);
        }
    }

    static byte[] frame(int width, int height, int quality, int rotation, float ev) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setShader(new LinearGradient(0, 0, width, height, Color.BLUE, Color.YELLOW,
                Shader.TileMode.CLAMP));
        // The gain is 2^ev: ev 1 doubles each colour channel and ev -1 halves it.
        float gain = (float) Math.pow(2, ev);
        ColorMatrix exposure = new ColorMatrix();
        // Alpha scale 1 keeps the frame opaque.
        exposure.setScale(gain, gain, gain, 1);
        paint.setColorFilter(new ColorMatrixColorFilter(exposure));
        new Canvas(bitmap).drawRect(0, 0, width, height, paint);
        try {
            // ExifInterface edits a file by path, so the JPEG goes through a temporary file that
            // is deleted once its bytes are read back.
            File file = File.createTempFile("frame", ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            }
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION,
                    Integer.toString(ExifReader.rotationToOrientation(rotation)));
            exif.setAttribute(ExifInterface.TAG_DATETIME,
                    new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(new Date()));
            exif.saveAttributes();
            byte[] data = Files.readAllBytes(file.toPath());
            file.delete();
            return data;
        } catch (IOException e) {
            // Wrapped unchecked because the picture callback path declares no checked exceptions.
            throw new IllegalStateException(e);
        }
    }
}
