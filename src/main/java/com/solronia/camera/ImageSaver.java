/*
 * Saves captured images on a background thread started by its constructor, through a queue of at
 * most three requests guarded by this object's monitor. enqueue blocks while the queue is full;
 * run reads the head, processes it and removes it only afterwards, notifying waiters each time.
 * JPEG frames of a multi-frame HDR capture are saved one by one for the HDR editor, or decoded
 * into native frames and merged on the third. YUV_420_888 requests are produced by Camera2 native
 * HDR or low-light processing, and frame-free requests of other formats are written as given.
 */
package com.solronia.camera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.solronia.snap.R;
import com.solronia.snap.common.BitmapUtils;
import com.solronia.snap.exif.ExifReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;

final class ImageSaver extends Thread {
    /**
     * run checks this only when the queue is empty, so pending requests are saved first; setting
     * it wakes nothing, so run acts on it after its next wake-up.
     */
    boolean stopRequested;
    final PhotoModule photoModule;
    /**
     * Holds SaveRequest objects in arrival order and is touched only while synchronized on this;
     * element 0 is the request run is working on.
     */
    final ArrayList queue = new ArrayList<>();

    public ImageSaver(PhotoModule pm) {
        super();
        this.photoModule = pm;
        // The thread starts inside the constructor, after photoModule is assigned, so run can use
        // it at once.
        start();
    }

    private void saveImage(byte[] data, Uri uri, String title, Location location, int width, int height, int orientation, int format, int quality, ExifReader exif) {
        // On a successful update the new picture is broadcast; on failure the module's handler
        // gets message 28 instead.
        if (CameraStorage.updateImage(this.photoModule.activity.getApplicationContext(), this.photoModule.mContentResolver, uri, title, location, orientation, data, width, height, format, quality, exif)) {
            CameraUtil.broadcastNewPicture(this.photoModule.activity, uri);
        } else {
            this.photoModule.mHandler.sendEmptyMessage(28);
        }
    }

    /**
     * Blocks the caller while three requests are pending. The request being saved still counts,
     * because run() removes it only after saving. Interrupts are swallowed, so the caller keeps
     * waiting until a slot frees. The last argument is stored as frameIndex and is read in run() as
     * the frame number of a multi-frame capture.
     */
    public final void enqueue(byte[] data, Uri uri, String title, Location location, int width, int height, int orientation, int format, int frameIndex) {
        SaveRequest sr = new SaveRequest((byte) 0);
        sr.data = data;
        sr.frameIndex = frameIndex;
        sr.uri = uri;
        sr.title = title;
        // A copy is stored, so later changes the caller makes to its Location do not reach the
        // saved request.
        sr.location = location == null ? null : new Location(location);
        sr.width = width;
        sr.height = height;
        sr.orientation = orientation;
        sr.format = format;
        synchronized (this) {
            while (queue.size() >= 3) {
                try {
                    wait();
                } catch (InterruptedException ex) {
                    // ignore.
                }
            }
            queue.add(sr);
            // Wakes run if it is waiting on an empty queue.
            notifyAll();
        }
    }

    @Override
    public final void run() {
        while (true) {
            SaveRequest sr;
            synchronized (this) {
                if (queue.isEmpty()) {
                    // Notifying before sleeping or exiting lets any thread waiting on this object
                    // see the drained queue.
                    notifyAll();
                    if (stopRequested) {
                        return;
                    }
                    try {
                        wait();
                    } catch (InterruptedException ex) {
                        // ignore.
                    }
                    // Loops back to re-check the queue and the stop flag after any wake-up or
                    // swallowed interrupt.
                    continue;
                }
                // The head is read but left in the queue, so it still counts toward enqueue's
                // limit of three.
                sr = (SaveRequest) queue.get(0);
            }
            // A nonzero frameIndex is a frame (1, 2 or 3) of a multi-frame HDR capture.
            if (sr.frameIndex != 0 && sr.format == ImageFormat.JPEG) {
                int contrast;
                int saturation;
                int globalContrast;
                // These preferences must hold integer strings, since parseInt throws on anything
                // else.
                contrast = Integer.parseInt(this.photoModule.getStringPreference("pref_camera_hdr_contrast_key", R.string.pref_camera_hdr_contrast_default));
                saturation = Integer.parseInt(this.photoModule.getStringPreference("pref_camera_hdr_saturation_key", R.string.pref_camera_hdr_saturation_default));
                globalContrast = Integer.parseInt(this.photoModule.getStringPreference("pref_camera_hdr_globalcontrast_key", R.string.pref_camera_hdr_globalcontrast_default));
                Log.i("CAM_PhotoModule", "HDR Shot" + sr.frameIndex + "," + sr.width + "x" + sr.height);
                String keepIntermediates = this.photoModule.getStringPreference("pref_camera_hdr_intermediates_key", R.string.pref_camera_hdr_intermediates_default);
                boolean editorOn = this.photoModule.preferences.isValueOn("pref_camera_hdr_editor_key", this.photoModule.activity.getString(R.string.pref_camera_hdr_editor_default));
                // When intermediates are kept or the editor is on, each frame is first saved as
                // its own JPEG, with a fresh URI and title from imageInsertThread, stamped with
                // the module's captureTimeMillis.
                if ("on".equals(keepIntermediates) || editorOn) {
                    this.photoModule.imageInsertThread.prepare(this.photoModule.activity, this.photoModule.captureTimeMillis, sr.width, sr.height, this.photoModule.jpegRotation, ImageFormat.JPEG);
                    Uri uri = this.photoModule.imageInsertThread.getUri();
                    this.photoModule.activity.notifyNewPicture(false, uri);
                    String title = this.photoModule.imageInsertThread.getTitle();
                    saveImage(sr.data, uri, title, sr.location, sr.width, sr.height, sr.orientation, ImageFormat.JPEG, this.photoModule.jpegQuality, null);
                    // With the editor on, the frame never reaches the native merge below: each
                    // branch removes the head itself and continues, skipping the removal at the
                    // end of the loop.
                    if (editorOn) {
                        // The first two frames are kept; the third hands all of them to the HDR editor.
                        if (sr.frameIndex == 1) {
                            this.photoModule.prepareHdr();
                            this.photoModule.hdrNormalUri = uri;
                            this.photoModule.hdrNormalPath = CameraStorage.getJpegPath(title);
                        } else if (sr.frameIndex != 2) {
                            Intent it = new Intent(this.photoModule.activity, HDRActivity.class);
                            it.putExtra("normalpath", this.photoModule.hdrNormalPath);
                            it.putExtra("underpath", this.photoModule.hdrUnderPath);
                            it.putExtra("overpath", CameraStorage.getJpegPath(title));
                            it.putExtra("contrast", Integer.toString(contrast));
                            it.putExtra("gcontrast", Integer.toString(globalContrast));
                            it.putExtra("saturation", Integer.toString(saturation));
                            it.putExtra("keep", keepIntermediates);
                            // uri1 is frame 1, uri3 is frame 2 and uri2 is this third frame; the
                            // paths follow as normal, under and over.
                            it.putExtra("uri1", this.photoModule.hdrNormalUri.toString());
                            it.putExtra("uri3", this.photoModule.hdrUnderUri.toString());
                            it.putExtra("uri2", uri.toString());
                            it.putExtra("orient", Integer.toString(sr.orientation));
                            it.putExtra("jpegq", Integer.toString(this.photoModule.jpegQuality));
                            it.putExtra("jpegr", Integer.toString(this.photoModule.jpegRotation));
                            synchronized (this) {
                                // Removed before the editor starts, so a blocked enqueue can
                                // proceed while it launches.
                                queue.remove(0);
                                notifyAll();
                            }
                            Log.i("CAM_PhotoModule", "startActivity");
                            // NEW_TASK with CLEAR_TASK clears any existing task for the editor
                            // before it starts.
                            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            this.photoModule.activity.startActivity(it);
                            continue;
                        } else {
                            this.photoModule.prepareHdr();
                            this.photoModule.hdrUnderUri = uri;
                            this.photoModule.hdrUnderPath = CameraStorage.getJpegPath(title);
                        }
                        synchronized (this) {
                            queue.remove(0);
                            notifyAll();
                            continue;
                        }
                    }
                }
                // pixels is the pixel count, and size adds half again for chroma. For
                // example, 4000x3000 gives 12,000,000 + 6,000,000 = 18,000,000 bytes.
                int pixels = sr.height * sr.width;
                int size = (((sr.height * sr.width) / 2) + pixels);
                byte[] inputFrame = null;
                BitmapFactory.Options o;
                Bitmap bm;
                Log.i("CAM_PhotoModule", "Create bitmap");
                o = new BitmapFactory.Options();
                // The inNativeAlloc field is set through reflection only below SDK 11; any failure
                // is logged and decoding goes on without it.
                if (Build.VERSION.SDK_INT < 11) {
                    try {
                        Field f = o.getClass().getDeclaredField("inNativeAlloc");
                        f.setAccessible(true);
                        f.setBoolean(o, Boolean.TRUE);
                    } catch (NoSuchFieldException nsfe) {
                        Log.i("CAM_PhotoModule", "inNativeAlloc failed:" + nsfe.getMessage());
                    } catch (IllegalArgumentException iae) {
                        Log.i("CAM_PhotoModule", "inNativeAlloc failed:" + iae.getMessage());
                    } catch (IllegalAccessException aae) {
                        Log.i("CAM_PhotoModule", "inNativeAlloc failed:" + aae.getMessage());
                    } catch (SecurityException ex) {
                        Log.i("CAM_PhotoModule", "inNativeAlloc failed:" + ex.getMessage());
                    }
                }
                o.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // When decoding runs out of memory, frameIndex is reset to 0 so that none of the
                // per-frame native steps below run.
                try {
                    bm = BitmapFactory.decodeByteArray(sr.data, 0, sr.data.length, o);
                } catch (OutOfMemoryError ex) {
                    this.photoModule.mHandler.sendEmptyMessage(25);
                    sr.frameIndex = 0;
                    bm = null;
                }
                // Frame 3 keeps its bytes because its EXIF is read from them below; other frames
                // drop them here.
                if (sr.frameIndex != 3) {
                    sr.data = null;
                }
                // Each frame passes a different last argument to nativeBitmaptoFrame: frame 1
                // passes 2, frame 2 passes 0 and frame 3 passes 1. The bitmap is recycled right
                // after conversion.
                if (sr.frameIndex == 1 && bm != null) {
                    this.photoModule.prepareHdr();
                    Log.i("CAM_PhotoModule", "Bitmap to YUV");
                    PhotoModule.nativeBitmaptoFrame(bm, sr.width, sr.height, 2);
                    Log.i("CAM_PhotoModule", "Set Image");
                    bm.recycle();
                    bm = null;
                }
                if (sr.frameIndex == 2 && bm != null) {
                    this.photoModule.prepareHdr();
                    Log.i("CAM_PhotoModule", "Bitmap to YUV");
                    PhotoModule.nativeBitmaptoFrame(bm, sr.width, sr.height, 0);
                    Log.i("CAM_PhotoModule", "Set Image");
                    bm.recycle();
                    bm = null;
                }
                if (sr.frameIndex == 3 && bm != null) {
                    Log.i("CAM_PhotoModule", "Second Bitmap to YUV");
                    PhotoModule.nativeBitmaptoFrame(bm, sr.width, sr.height, 1);
                    bm.recycle();
                    Log.i("CAM_PhotoModule", "HDR Process");
                    // The NV21-sized output buffer is allocated only on SDK 11 and later; an
                    // OutOfMemoryError leaves it null.
                    if (Build.VERSION.SDK_INT > 10) {
                        try {
                            inputFrame = new byte[size];
                        } catch (OutOfMemoryError ex) {
                            // ignore.
                        }
                    }
                    // EXIF from frame 3's JPEG travels with the merged image to saveImage; on an
                    // IOException the stack trace is printed and the reader is still passed on.
                    ByteArrayInputStream bs = new ByteArrayInputStream(sr.data);
                    ExifReader exifInterface = new ExifReader();
                    try {
                        exifInterface.readExif(bs);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    sr.data = null;
                    // Without a buffer, the bytes of the JPEG path string for this request's title
                    // are handed to nativeHDR instead.
                    if (inputFrame == null) {
                        inputFrame = CameraStorage.getJpegPath(sr.title).getBytes();
                    }
                    PhotoModule.nativeHDR(inputFrame, contrast, PhotoModule.hdrMode, saturation, globalContrast, -1, -1, 32, 80);
                    // The merged result gets its own URI, stamped with the current time, and is
                    // saved as NV21 data.
                    this.photoModule.imageInsertThread.prepare(this.photoModule.activity, System.currentTimeMillis(), sr.width, sr.height, this.photoModule.jpegRotation, ImageFormat.JPEG);
                    Uri uri = this.photoModule.imageInsertThread.getUri();
                    this.photoModule.activity.notifyNewPicture(false, uri);
                    saveImage(inputFrame, uri, this.photoModule.imageInsertThread.getTitle(), sr.location, sr.width, sr.height, sr.orientation, ImageFormat.NV21, this.photoModule.jpegQuality, exifInterface);
                }
            }
            // This path requires the camera proxy to be a Camera2Proxy; the request's own bytes
            // are not read, because the image is produced by the manager's native calls.
            if (sr.format == ImageFormat.YUV_420_888) {
                Camera2Proxy camera2Proxy = (Camera2Proxy) this.photoModule.cameraProxy;
                // The progress listener is attached before native processing starts.
                camera2Proxy.progressCallback = this.photoModule.progressListener;
                byte[] data;
                if (camera2Proxy.manager.parameters.hdrEnabled) {
                    Log.i("Camera2impl", "HDR Start");
                    int pixels = camera2Proxy.manager.parameters.pictureWidth * camera2Proxy.manager.parameters.pictureHeight;
                    // Room for NV21 output: 1920x1080 gives 2,073,600 + 1,036,800 = 3,110,400
                    // bytes.
                    int size = (((camera2Proxy.manager.parameters.pictureWidth * camera2Proxy.manager.parameters.pictureHeight) / 2) + pixels);
                    data = new byte[size];
                    camera2Proxy.manager.nativeProcessHdr(data, camera2Proxy.manager.burstCount, 0, camera2Proxy.manager.minBurst, camera2Proxy.manager.burstSize, -1, -1, camera2Proxy.manager.defaultIso, camera2Proxy.manager.defaultQuality);
                    // The NV21 result is compressed to JPEG at the manager's quality over the full
                    // picture rectangle.
                    YuvImage image = new YuvImage(data, ImageFormat.NV21, camera2Proxy.manager.parameters.pictureWidth, camera2Proxy.manager.parameters.pictureHeight, null);
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream(65536);
                    image.compressToJpeg(new Rect(0, 0, camera2Proxy.manager.parameters.pictureWidth, camera2Proxy.manager.parameters.pictureHeight), camera2Proxy.manager.parameters.jpegQuality, outputStream);
                    Log.i("Camera2impl", "HDR End");
                    data = outputStream.toByteArray();
                } else {
                    Bitmap bitmap;
                    Log.i("Camera2impl", "LowLight Start");
                    // Low-light output is rendered into an ARGB_8888 bitmap of the picture size,
                    // then compressed to JPEG bytes.
                    bitmap = Bitmap.createBitmap(camera2Proxy.manager.parameters.pictureWidth, camera2Proxy.manager.parameters.pictureHeight, Bitmap.Config.ARGB_8888);
                    camera2Proxy.manager.nativeProcessLowlight(bitmap, camera2Proxy.manager.parameters.pictureWidth, camera2Proxy.manager.parameters.pictureHeight, camera2Proxy.manager.lowLightLevel);
                    Log.i("Camera2impl", "LowLight End");
                    data = BitmapUtils.compressToBytes(bitmap, camera2Proxy.manager.parameters.jpegQuality);
                }
                saveImage(data, sr.uri, sr.title, sr.location, sr.width, sr.height, sr.orientation, sr.format, this.photoModule.jpegQuality, null);
            } else if (sr.format != ImageFormat.NV16 && sr.frameIndex == 0) {
                saveImage(sr.data, sr.uri, sr.title, sr.location, sr.width, sr.height, sr.orientation, sr.format, this.photoModule.jpegQuality, null);
            }
            // Removing the head only after saving keeps enqueue's three-request limit counting the
            // request in progress; notifyAll frees a blocked enqueue.
            synchronized (this) {
                queue.remove(0);
                notifyAll();
            }
        }
    }
}
