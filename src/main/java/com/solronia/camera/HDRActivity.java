/*
 * Builds an HDR editor screen from three exposure photos whose paths, parameters and optional
 * content URIs arrive as intent extras. onCreate reads the defaults and the extras, sorts the
 * three paths, reads the EXIF orientation, loads the native libraries and starts the first render
 * tasks. renderBitmap decodes each exposure once into cached full-size and thumbnail bitmaps,
 * passes them to PhotoModule frame slots 0 to 2, runs nativeHDR into an NV21 buffer and turns that
 * buffer back into a Bitmap through JPEG. The seek bar, checkbox, preview buttons and drags change
 * shared parameter fields and start new HdrRenderTask runs until the committed flag is set. Apply
 * sends every parameter to HdrService; cancel may delete the sources.
 */
package com.solronia.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solronia.snap.R;
import com.solronia.snap.exif.ExifReader;
import com.solronia.snap.filtershow.editors.SwapButton;
import com.solronia.snap.filtershow.editors.SwapButtonListener;
import com.solronia.snap.ui.GestureHandler;
import com.solronia.snap.ui.GestureHandlerListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;

/**
 * Listens to its own views, the seek bar, the swap button and the gesture handler; most gesture
 * callbacks below do nothing and return false.
 */
public class HDRActivity extends Activity implements View.OnClickListener, View.OnTouchListener,
        SeekBar.OnSeekBarChangeListener, SwapButtonListener, GestureHandlerListener {

    /**
     * The three paths are reordered in onCreate, but the uri1, uri2 and uri3 extras are stored as
     * given, so firstUri need not belong to underPath.
     */
    private String underPath;
    private Uri firstUri;
    private String normalPath;
    private Uri thirdUri;
    private String overPath;
    private Uri secondUri;
    /**
     * Stays null until the first renderBitmap call; its size then fixes the size of the over and
     * normal bitmaps.
     */
    private Bitmap fullUnderBitmap;
    private Bitmap overBitmap;
    private Bitmap normalBitmap;
    /**
     * Thumbnails are drawn at previewSize on the short side and feed renderBitmap's fast path.
     */
    private Bitmap thumbUnderBitmap;
    private Bitmap thumbOverBitmap;
    private Bitmap thumbNormalBitmap;
    private GestureHandler reviewTouchHandler;
    private TextView showUnderView;
    private TextView showOverView;
    private TextView showNormalView;
    /**
     * Holds an R.id.hdr_* menu id that decides which parameter the single seek bar edits; it
     * starts as global contrast.
     */
    int selectedControl;

    /**
     * Target length of the short side of the working bitmaps; onCreate replaces it with the
     * screen's shorter side and sets previewSize to half of that.
     */
    private int maxSize = 720;
    private int previewSize = 360;

    /**
     * Ranges come from onProgressChanged: contrast 0 to 400, globalContrast 0 to 100, saturation 0
     * to 768.
     */
    int contrast;
    /**
     * -1 while the scale checkbox is off for this control; otherwise 1 to 256.
     */
    int scaling = -1;
    /**
     * -1 while the scale checkbox is off for this control; otherwise 0 to 255.
     */
    int threshold = -1;
    int globalContrast;
    /**
     * Seek bar range is 2 to 200.
     */
    int filterSize = 100;
    /**
     * Falls as the seek bar rises: progress 0 gives 150 and progress 100 gives 1.
     */
    int antiGhosting = 32;
    int saturation;

    private boolean enabledFlag = false;
    /**
     * False only when the "keep" extra is exactly "off"; it decides whether cancel deletes the
     * sources and is forwarded to HdrService.
     */
    private boolean keepSource = true;
    private boolean ignoredFlag = false;

    SeekBar primarySeekBar;
    CheckBox scaleCheckBox;
    ImageView applyFilterView;
    ImageView cancelFilterView;
    /**
     * Default JPEG quality; the "jpegq" extra overrides it and it is forwarded to HdrService as
     * "jpegq".
     */
    private int jpegQuality = 95;

    SwapButton swapButton;
    int orientation = 0;
    int jpegRotate = 0;

    /**
     * Set by apply or cancel; once true, no handler here starts another render task.
     */
    private boolean committed = false;
    /**
     * While true, onProgressChanged updates parameters without starting a render.
     */
    boolean seeking;
    ImageView reviewView;
    /**
     * 0 renders the HDR result; 1, 2 and 3 make renderBitmap return the cached under, over or
     * normal bitmap instead.
     */
    private int previewMode = 0;

    Bitmap renderedBitmap;

    /**
     * Changed only by onDragOffset, which clamps each offset to its Min and Max fields.
     */
    int offsetX;
    int offsetY;
    int offsetXMin;
    int offsetXMax;
    int offsetYMin;
    int offsetYMax;
    int screenWidth;
    int screenHeight;

    /**
     * Filled from PhotoModule.nativeCores() once cpudetect has been loaded.
     */
    private static int coreCount;

    /**
     * Before Honeycomb, sets the hidden inNativeAlloc option by reflection; any failure is only
     * logged, so decoding goes on without it. On newer releases it does nothing.
     */
    private static void enableNativeAlloc(final BitmapFactory.Options options) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            try {
                final Field prop = options.getClass().getDeclaredField("inNativeAlloc");
                prop.setAccessible(true);
                prop.setBoolean(options, true);
            } catch (final SecurityException e) {
                Log.i("HDRActivity", "inNativeAlloc failed:" + e.getMessage());
            } catch (final NoSuchFieldException e) {
                Log.i("HDRActivity", "inNativeAlloc failed:" + e.getMessage());
            } catch (final IllegalArgumentException e) {
                Log.i("HDRActivity", "inNativeAlloc failed:" + e.getMessage());
            } catch (final IllegalAccessException e) {
                Log.i("HDRActivity", "inNativeAlloc failed:" + e.getMessage());
            }
        }
    }

    /**
     * Decodes at full size as ARGB_8888, with no density scaling or dithering; returns null when
     * BitmapFactory cannot decode the path.
     */
    public static Bitmap decodeFile(final String path) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inScaled = false;
        options.inDither = false;
        HDRActivity.enableNativeAlloc(options);

        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * cpudetect is loaded before the PhotoModule CPU queries run. The NEON build of dzalign is
     * used unless the CPU reports ARMv7 without NEON; CPUs that are not ARMv7 also get the default
     * build. The libraries are stood in by the Java HdrNative, so loading is a no-op.
     */
    public static void loadNativeLibraries() {
        HdrNative.loadLibrary("cpudetect");
        HDRActivity.coreCount = PhotoModule.nativeCores();
        HdrNative.loadLibrary("jni_filtershow_filters");
        if (!PhotoModule.nativeHasV7() || PhotoModule.nativeHasNEON()) {
            HdrNative.loadLibrary("dzalign");
        } else {
            HdrNative.loadLibrary("dzalign_noneon");
        }
    }

    /**
     * Loads and caches the three exposures on first use, then either returns one raw exposure
     * (previewMode 1 to 3) or runs the native HDR merge at thumbnail size (fast) or full size.
     * Returns null when the under frame's bounds are zero or any decode fails. The options object
     * is reused across all decodes, so its sample size carries over from the under frame.
     */
    final Bitmap renderBitmap(final boolean fast) {
        Bitmap bitmap;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inScaled = false;
        options.inDither = false;
        bitmap = null;
        if (this.fullUnderBitmap == null) {
            // First pass reads only the dimensions, so no pixel memory is allocated.
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeFile(this.underPath, options);
            int outWidth = options.outWidth;
            int outHeight = options.outHeight;
            Log.i("HDRActivity", "decodeFile:" + this.underPath + "," +
                    options.inSampleSize + "," + options.outWidth + "," + options.outHeight +
                    "," + outWidth + "," + outHeight);
            // Zero bounds mean the under file could not be read, and nothing else can be sized
            // without it.
            if ((outWidth == 0) || (outHeight == 0)) {
                return null;
            }
            int newWidth, newHeight, thumbWidth, thumbHeight;
            if (outWidth > outHeight) {
                // The short side becomes maxSize, the long side scales in proportion and & ~3
                // rounds it down to a multiple of 4. Example: 4000x3000 with maxSize 720 gives
                // 960x720, and with previewSize 360 a 480x360 thumbnail; 1001x700 gives 1029,
                // rounded to 1028. A square source takes the else branch.
                newWidth = (outWidth * this.maxSize / outHeight) & (~3);
                newHeight = this.maxSize;
                thumbWidth = (this.previewSize * newWidth / newHeight) & (~3);
                thumbHeight = this.previewSize;
            } else {
                newHeight = (outHeight * this.maxSize / outWidth) & (~3);
                newWidth = this.maxSize;
                thumbHeight = (this.previewSize * newHeight / newWidth) & (~3);
                thumbWidth = this.previewSize;
            }
            // Each source side is compared with the matching target side.
            int sourceHeight = options.outHeight;
            int sourceWidth = options.outWidth;
            options.inSampleSize = 1;
            // Takes the smaller of the two rounded ratios so the decoded image is not much smaller
            // than the target. Example: 4000x3000 to 960x720 gives 3000/720 ≈ 4.17 and 4000/960 ≈
            // 4.17, both rounded to 4.
            if ((sourceHeight > newHeight) || (sourceWidth > newWidth)) {
                final int newSampleH = Math.round((float) sourceHeight / newHeight);
                final int newSampleW = Math.round((float) sourceWidth / newWidth);
                options.inSampleSize = (newSampleH < newSampleW) ? newSampleH : newSampleW;
            }
            options.inJustDecodeBounds = false;
            HDRActivity.enableNativeAlloc(options);
            final Bitmap fullBitmap = BitmapFactory.decodeFile(this.underPath, options);
            if (fullBitmap == null) {
                return null;
            }
            // Target bitmaps are created at the exact computed sizes and the decoded image is
            // drawn into them with bitmap filtering, so the subsampled decode is resized smoothly.
            this.fullUnderBitmap = Bitmap.createBitmap(newWidth, newHeight, fullBitmap
                    .getConfig());
            HDRActivity.this.thumbUnderBitmap = Bitmap.createBitmap(thumbWidth,
                    thumbHeight, fullBitmap.getConfig());
            final Paint smoothPaint = new Paint();
            smoothPaint.setFilterBitmap(true);
            new Canvas(this.fullUnderBitmap).drawBitmap(fullBitmap, new Rect(0, 0, fullBitmap
                    .getWidth(), fullBitmap.getHeight()), new Rect(0, 0, newWidth, newHeight),
                    smoothPaint);
            new Canvas(HDRActivity.this.thumbUnderBitmap).drawBitmap(fullBitmap, new Rect(0, 0,
                    fullBitmap.getWidth(), fullBitmap.getHeight()), new Rect(0, 0, thumbWidth,
                    thumbHeight), smoothPaint);
            // The intermediate decode is no longer needed once both copies are drawn.
            fullBitmap.recycle();
        }
        // Returns before the over and normal files are decoded, so holding the under preview never
        // waits on them.
        if (this.previewMode == 1) {
            return this.fullUnderBitmap;
        }
        // The over and normal frames are created at exactly the under frame's size, whatever size
        // they decode at.
        int height = this.fullUnderBitmap.getHeight();
        int width = this.fullUnderBitmap.getWidth();
        // Thumbnail size for the other frames comes from the cached under thumbnail, so every slot
        // shares one size.
        int thumbHeight = HDRActivity.this.thumbUnderBitmap.getHeight();
        int thumbWidth = HDRActivity.this.thumbUnderBitmap.getWidth();
        if (this.overBitmap == null) {
            // When fullUnderBitmap was already cached before this call, options still has
            // inSampleSize 1 and this decode runs at full resolution before being drawn down to
            // size.
            bitmap = BitmapFactory.decodeFile(this.overPath, options);
            if (bitmap == null) {
                return null;
            }

            this.overBitmap = Bitmap.createBitmap(width, height, bitmap.getConfig());
            HDRActivity.this.thumbOverBitmap = Bitmap.createBitmap(thumbWidth, thumbHeight,
                    bitmap.getConfig());
            final Paint smoothPaint = new Paint();
            smoothPaint.setFilterBitmap(true);
            new Canvas(this.overBitmap).drawBitmap(bitmap, new Rect(0, 0, bitmap
                    .getWidth(), bitmap.getHeight()), new Rect(0, 0, width, height), smoothPaint);
            new Canvas(HDRActivity.this.thumbOverBitmap).drawBitmap(bitmap, new Rect(0, 0,
                    bitmap.getWidth(), bitmap.getHeight()), new Rect(0, 0, thumbWidth,
                    thumbHeight), smoothPaint);
            bitmap.recycle();
        }
        // Mode 2 returns after the over frame is cached, before the normal frame is loaded.
        if (this.previewMode == 2) {
            return this.overBitmap;
        }
        if (this.normalBitmap == null) {
            bitmap = BitmapFactory.decodeFile(this.normalPath, options);
            if (bitmap == null) {
                return null;
            }

            this.normalBitmap = Bitmap.createBitmap(width, height, bitmap.getConfig());
            HDRActivity.this.thumbNormalBitmap = Bitmap.createBitmap(thumbWidth, thumbHeight,
                    bitmap.getConfig());
            final Paint smoothPaint = new Paint();
            smoothPaint.setFilterBitmap(true);
            new Canvas(this.normalBitmap).drawBitmap(bitmap, new Rect(0, 0, bitmap
                    .getWidth(), bitmap.getHeight()), new Rect(0, 0, width, height), smoothPaint);
            new Canvas(HDRActivity.this.thumbNormalBitmap).drawBitmap(bitmap, new Rect(0, 0,
                    bitmap.getWidth(), bitmap.getHeight()), new Rect(0, 0, thumbWidth,
                    thumbHeight), smoothPaint);
            bitmap.recycle();
        }
        // Mode 3 needs both earlier frames, so it also loads under and over first.
        if (this.previewMode == 3) {
            return this.normalBitmap;
        }
        // Frames go to native slots 0 (under), 1 (over) and 2 (normal) at the same size; nativeHDR
        // then reads whatever these three slots hold.
        if (fast) {
            Log.i("HDRActivity", "Frame 0:" + thumbWidth + "," + thumbHeight + ","
                    + HDRActivity.this.thumbUnderBitmap.getConfig());
            PhotoModule.nativeBitmaptoFrame(HDRActivity.this.thumbUnderBitmap, thumbWidth,
                    thumbHeight, 0);
            Log.i("HDRActivity", "Frame 1:" + thumbWidth + "," + thumbHeight);
            PhotoModule.nativeBitmaptoFrame(HDRActivity.this.thumbOverBitmap, thumbWidth,
                    thumbHeight, 1);
            PhotoModule.nativeBitmaptoFrame(HDRActivity.this.thumbNormalBitmap, thumbWidth,
                    thumbHeight, 2);
        } else {
            Log.i("HDRActivity", "Frame 0:" + width + "," + height + ","
                    + this.fullUnderBitmap.getConfig());
            PhotoModule.nativeBitmaptoFrame(this.fullUnderBitmap, width, height, 0);
            Log.i("HDRActivity", "Frame 1:" + width + "," + height);
            PhotoModule.nativeBitmaptoFrame(this.overBitmap, width, height, 1);
            PhotoModule.nativeBitmaptoFrame(this.normalBitmap, width, height, 2);
            // From here on, thumbWidth and thumbHeight give the output size in both modes.
            thumbWidth = width;
            thumbHeight = height;
        }
        // NV21 needs width*height luma bytes plus half that for interleaved chroma. Example:
        // 480x360 gives 172800 + 86400 = 259200 bytes.
        final byte[] outputData = new byte[thumbWidth * thumbHeight + ((thumbWidth * thumbHeight) / 2)];
        Log.i("HDRActivity", "HDR Process:" + thumbWidth + "," + thumbHeight + ","
                + this.scaling);
        // Scaling and threshold go through as -1 whenever their checkbox setting was off;
        // PhotoModule.hdrMode is read from static state, not from this activity.
        PhotoModule.nativeHDR(outputData, this.contrast, PhotoModule.hdrMode, this.saturation,
                this.globalContrast, this.scaling, this.threshold, this.antiGhosting, this.filterSize);
        Log.i("HDRActivity", "DecodeYUV:" + thumbWidth + "," + thumbHeight);
        final ByteArrayOutputStream dos = new ByteArrayOutputStream();
        final YuvImage yuv = new YuvImage(outputData, ImageFormat.NV21, thumbWidth, thumbHeight,
                null);
        // Compresses the NV21 result to JPEG at quality 85 and decodes those bytes, which yields
        // an ordinary Bitmap; each call returns a new bitmap.
        yuv.compressToJpeg(new Rect(0, 0, thumbWidth, thumbHeight), 85, dos);
        return BitmapFactory.decodeByteArray(dos.toByteArray(), 0, dos.size());
    }

    /**
     * Menu callbacks from the swap button do nothing here.
     */
    @Override
    public final void onItemChosen(final MenuItem menuItem) {
    }

    @Override
    public final void onItemHighlighted(final MenuItem items) {
    }

    /**
     * Subtracts the drag delta from each offset and clamps it to its bounds. Example: offsetY 10,
     * dy 15 gives -5, raised to offsetYMin if that is larger. Starts a render with both task flags
     * false, unlike every other caller, and reports the drag as handled.
     */
    @Override
    public final boolean onDragOffset(final float dx, final float dy, final float bias) {
        this.offsetY -= (int) dy;
        if (this.offsetY < this.offsetYMin) {
            this.offsetY = this.offsetYMin;
        }
        if (this.offsetY > this.offsetYMax) {
            this.offsetY = this.offsetYMax;
        }
        this.offsetX -= (int) dx;
        if (this.offsetX < this.offsetXMin) {
            this.offsetX = this.offsetXMin;
        }
        if (this.offsetX > this.offsetXMax) {
            this.offsetX = this.offsetXMax;
        }
        final HdrRenderTask renderTask = new HdrRenderTask(this, (byte) 0);
        renderTask.execute(new Boolean[] {
                false, false
        });
        return true;
    }

    /**
     * Tap, scale, touch-down, edit and fling callbacks below change nothing and return false.
     */
    @Override
    public final boolean onTapGesture(final float x, final float y) {
        return false;
    }

    @Override
    public final boolean onScaleGesture(final float sf, final float mx, final float my) {
        return false;
    }

    @Override
    public final void onScaleChanged(final float sf) {
    }

    @Override
    public final boolean onSingleTap(final float x, final float y) {
        return false;
    }

    @Override
    public final boolean onDownTouch(final float x, final float y) {
        return false;
    }

    @Override
    public final void onEditStart() {
    }

    @Override
    public final void onEditEnd() {
    }

    @Override
    public final void onEditReset() {
    }

    @Override
    public final boolean onFling(final MotionEvent e1, final MotionEvent e2, final float vX,
            final float vY) {
        return false;
    }

    /**
     * Does not call super, so Back alone does not finish the activity; what happens next depends
     * on the two dialog listeners.
     */
    @Override
    public void onBackPressed() {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(R.string.unsaved).setTitle(R.string.save_before_exit);
        dialogBuilder.setPositiveButton(R.string.save_and_exit, new HdrFirstDialogListener(this, this));
        dialogBuilder.setNegativeButton(R.string.exit, new HdrSecondDialogListener(this, this));
        dialogBuilder.show();
    }

    /**
     * Handles three views: the scale checkbox, apply and cancel. A click on any other view falls
     * through all branches.
     */
    @Override
    public void onClick(final View v) {
        // Unchecking sets the selected threshold or scaling control to -1 and disables the seek
        // bar. Checking restores a starting value and moves the bar to match.
        if (v == this.scaleCheckBox) {
            this.primarySeekBar.setEnabled(this.scaleCheckBox.isChecked());
            if (!this.scaleCheckBox.isChecked()) {
                if (this.selectedControl == R.id.hdr_threshold) {
                    this.threshold = -1;
                }
                if (this.selectedControl == R.id.hdr_scale) {
                    this.scaling = -1;
                }
            } else {
                if (this.selectedControl == R.id.hdr_threshold) {
                    this.threshold = 192;
                    // 192*100/255 gives progress 75. setProgress notifies onProgressChanged when
                    // the value changes, and that maps 75 back to 75*255/100 = 191.
                    this.primarySeekBar.setProgress((this.threshold - 0) * 100 / 255);
                }
                if (this.selectedControl == R.id.hdr_scale) {
                    this.scaling = 32;
                    // (32-1)*100/255 gives progress 12; onProgressChanged maps that back to
                    // 12*255/100+1 = 31.
                    this.primarySeekBar.setProgress((this.scaling - 1) * 100 / 255);
                }
            }
            if (!this.committed) {
                final HdrRenderTask renderTask = new HdrRenderTask(this, (byte) 0);
                renderTask.execute(new Boolean[] {
                        true, false
                });
            }
        }
        // Sets committed first so no further renders start, then forwards every parameter as a
        // string extra. URI extras are added only when present, and the activity finishes after
        // starting the service.
        if (v == this.applyFilterView) {
            this.committed = true;
            final Intent serviceIntent = new Intent(this, HdrService.class);
            serviceIntent.putExtra("underpath", this.underPath);
            serviceIntent.putExtra("normalpath", this.normalPath);
            serviceIntent.putExtra("overpath", this.overPath);
            serviceIntent.putExtra("contrast", Integer.toString(this.contrast));
            serviceIntent.putExtra("gcontrast", Integer.toString(this.globalContrast));
            serviceIntent.putExtra("saturation", Integer.toString(this.saturation));
            serviceIntent.putExtra("antighosting", Integer.toString(this.antiGhosting));
            serviceIntent.putExtra("filtersize", Integer.toString(this.filterSize));
            serviceIntent.putExtra("threshold", Integer.toString(this.threshold));
            serviceIntent.putExtra("scaling", Integer.toString(this.scaling));
            serviceIntent.putExtra("keep", Boolean.toString(this.keepSource));
            if (this.firstUri != null) {
                serviceIntent.putExtra("uri1", this.firstUri.toString());
            }
            if (this.secondUri != null) {
                serviceIntent.putExtra("uri2", this.secondUri.toString());
            }
            if (this.thirdUri != null) {
                serviceIntent.putExtra("uri3", this.thirdUri.toString());
            }
            serviceIntent.putExtra("orient", Integer.toString(this.orientation));
            serviceIntent.putExtra("jpegq", Integer.toString(this.jpegQuality));
            serviceIntent.putExtra("jpegr", Integer.toString(this.jpegRotate));
            this.startService(serviceIntent);
            this.finish();
        }
        // Deletes the three source images only when keepSource is false and all three URIs are
        // known, then finishes. Both steps run under the class lock.
        if (v == this.cancelFilterView) {
            this.committed = true;
            synchronized (HDRActivity.class) {
                if (!this.keepSource && (this.firstUri != null) && (this.secondUri != null)
                        && (this.thirdUri != null)) {
                    CameraStorage.deleteImage(this, this.firstUri);
                    CameraStorage.deleteImage(this, this.secondUri);
                    CameraStorage.deleteImage(this, this.thirdUri);
                }
                this.finish();
            }
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Reads the inputs and builds the UI before any render starts; the native libraries must be
     * loaded before the first HdrRenderTask, which is why loadNativeLibraries comes just before
     * it.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        com.solronia.snap.common.IoUtils.prepareActivity(this);
        // Window flags are added before super.onCreate and setContentView.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        final Intent intent = this.getIntent();
        this.setContentView(R.layout.hdr_editor);
        this.swapButton = (SwapButton) this.findViewById(R.id.applyEffect);
        this.swapButton.setText(this.getString(R.string.pref_camera_hdr_globalcontrast_title));
        // Starts on global contrast, which is why the seek bar is set from globalContrast further
        // down.
        this.selectedControl = R.id.hdr_globalcontrast;
        final PopupMenu popupMenu = new PopupMenu(this, this.swapButton);
        final MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.hdr_popup, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new HdrMenuItemListener(this));
        this.swapButton.setOnClickListener(new HdrMenuButtonListener(this, popupMenu));
        this.swapButton.setListener(this);
        final Display display = this.getWindowManager().getDefaultDisplay();
        this.screenWidth = display.getWidth();
        this.screenHeight = display.getHeight();

        this.getActionBar().hide();

        // Example: a 1080x1920 display gives maxSize 1080 and previewSize 540.
        if (this.screenWidth < this.screenHeight) {
            this.maxSize = this.screenWidth;
        } else {
            this.maxSize = this.screenHeight;
        }
        // adjust resolution to display view
        this.previewSize = this.maxSize / 2;

        // Defaults come from string resources; the try block below then overrides them from the
        // extras.
        this.saturation = Integer.parseInt(this.getString(R.string.pref_camera_hdr_saturation_default));
        this.contrast = Integer.parseInt(this.getString(R.string.pref_camera_hdr_contrast_default));
        this.globalContrast = Integer.parseInt(this
                .getString(R.string.pref_camera_hdr_globalcontrast_default));
        // override defaults
        try {
            this.contrast = Integer.parseInt(intent.getExtras().getString("contrast"));
            this.globalContrast = Integer.parseInt(intent.getExtras().getString("gcontrast"));
            this.saturation = Integer.parseInt(intent.getExtras().getString("saturation"));
            this.jpegQuality = Integer.parseInt(intent.getExtras().getString("jpegq"));
        } catch (final NumberFormatException e) {
            Log.i("HDRActivity", "Using Default Parameters");
        }
        Log.i("HDRActivity", "Contrast=" + this.contrast + ",Global=" + this.globalContrast);

        if ("off".equals(intent.getExtras().getString("keep"))) {
            this.keepSource = false;
        } else {
            this.keepSource = true;
        }

        this.applyFilterView = (ImageView) this.findViewById(R.id.applyFilter);
        this.applyFilterView.setOnClickListener(this);
        this.cancelFilterView = (ImageView) this.findViewById(R.id.cancelFilter);
        this.cancelFilterView.setOnClickListener(this);
        this.primarySeekBar = (SeekBar) this.findViewById(R.id.primarySeekBar);
        this.primarySeekBar.setOnSeekBarChangeListener(this);

        // Global contrast already spans 0 to 100, so progress equals its value.
        this.primarySeekBar.setProgress((this.globalContrast - 0) * 100 / 100);

        this.showUnderView = (TextView) this.findViewById(R.id.ShowUnder);
        this.showOverView = (TextView) this.findViewById(R.id.ShowOver);
        this.showNormalView = (TextView) this.findViewById(R.id.ShowNormal);
        this.showUnderView.setOnTouchListener(this);
        this.showOverView.setOnTouchListener(this);
        this.showNormalView.setOnTouchListener(this);
        this.scaleCheckBox = (CheckBox) this.findViewById(R.id.scale_enable);
        this.scaleCheckBox.setOnClickListener(this);
        // Starting unchecked matches scaling and threshold starting at -1.
        this.scaleCheckBox.setChecked(false);
        this.reviewView = (ImageView) this.findViewById(R.id.review_pic);
        this.reviewView.setOnTouchListener(this);

        this.underPath = intent.getExtras().getString("underpath");
        this.normalPath = intent.getExtras().getString("normalpath");
        this.overPath = intent.getExtras().getString("overpath");
        // fix the ordering
        if (this.normalPath.compareTo(this.underPath) > 0) {
            final String temp = this.underPath;
            this.underPath = this.normalPath;
            this.normalPath = temp;
        }
        if (this.normalPath.compareTo(this.overPath) > 0) {
            final String temp = this.normalPath;
            this.normalPath = this.overPath;
            this.overPath = temp;
        }
        if (this.underPath.compareTo(this.overPath) > 0) {
            final String temp = this.underPath;
            this.underPath = this.overPath;
            this.overPath = temp;
        }

        this.reviewTouchHandler = new GestureHandler(this, this);

        // When a path is missing, every ".jpg" in it is replaced with ".jpeg"; only the over path
        // is checked again, and the activity finishes if that fails.
        if (!new File(this.underPath).exists()) {
            this.underPath = this.underPath.replace(".jpg", ".jpeg");
        }
        if (!new File(this.normalPath).exists()) {
            this.normalPath = this.normalPath.replace(".jpg", ".jpeg");
        }
        if (!new File(this.overPath).exists()) {
            this.overPath = this.overPath.replace(".jpg", ".jpeg");
            if (!new File(this.overPath).exists()) {
                this.finish();
            }
        }
        // Orientation is read from the under file only. EXIF value 6 maps to 90 and 8 maps to 270;
        // any other value, or a missing tag, leaves 0.
        ExifReader exif = null;
        try {
            exif = new ExifReader();
            exif.readExif(this.underPath);
        } catch (final IOException ex) {
            ex.printStackTrace();
        }
        Integer o = 0;
        if (exif != null) {
            Log.i("HDRActivity", "Exif:" + exif);
            o = exif.getTagIntValue(ExifReader.TAG_ORIENTATION);
            if (o == null) {
                o = 0;
            }
        }
        if (o.intValue() == 6) {
            this.orientation = 90;
        }
        if (o.intValue() == 8) {
            this.orientation = 270;
        }

        // Each URI extra is optional; a missing one leaves its field null, which also keeps cancel
        // from deleting anything.
        final String firstUriString = intent.getExtras().getString("uri1");
        if (firstUriString != null) {
            this.firstUri = Uri.parse(firstUriString);
        }
        final String secondUriString = intent.getExtras().getString("uri2");
        if (secondUriString != null) {
            this.secondUri = Uri.parse(secondUriString);
        }
        final String thirdUriString = intent.getExtras().getString("uri3");
        if (thirdUriString != null) {
            this.thirdUri = Uri.parse(thirdUriString);
        }

        Log.i("HDRActivity", "Create:" + this.underPath + "," + this.orientation + "," + o + "," + this.overPath + "," + this.normalPath);
        HDRActivity.loadNativeLibraries();

        // Two tasks are started with different second flags: first (true, true), then (true,
        // false).
        if (!this.committed) {
            HdrRenderTask renderTask = new HdrRenderTask(this, (byte) 0);
            renderTask.execute(new Boolean[] {
                    true, true
            });
            renderTask = new HdrRenderTask(this, (byte) 0);
            renderTask.execute(new Boolean[] {
                    true, false
            });
        }
    }

    /**
     * Maps seek bar progress 0 to 100 with integer arithmetic onto the selected parameter's range.
     * Example at progress 50: contrast 200, saturation 384, scaling 128, threshold 127,
     * antiGhosting 76, filterSize 101. Scaling and threshold change only while the checkbox is
     * checked. Each change starts a render unless committed or seeking.
     */
    @Override
    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        if (this.selectedControl == R.id.hdr_contrast) {
            this.contrast = progress * 400 / 100 + 0;
        }
        if (this.selectedControl == R.id.hdr_globalcontrast) {
            this.globalContrast = progress * 100 / 100 + 0;
        }
        if (this.selectedControl == R.id.hdr_saturation) {
            this.saturation = progress * 768 / 100 + 0;
        }

        if ((this.selectedControl == R.id.hdr_scale) && this.scaleCheckBox.isChecked()) {
            this.scaling = progress * 255 / 100 + 1;
        }
        if ((this.selectedControl == R.id.hdr_threshold) && this.scaleCheckBox.isChecked()) {
            this.threshold = progress * 255 / 100 + 0;
        }
        if (this.selectedControl == R.id.hdr_antighosting) {
            this.antiGhosting = (progress * -149 / 100) + 150;
        }
        if (this.selectedControl == R.id.hdr_size) {
            this.filterSize = (progress * 198 / 100) + 2;
        }
        if (!this.committed && !this.seeking) {
            final HdrRenderTask renderTask = new HdrRenderTask(this, (byte) 0);
            renderTask.execute(new Boolean[] {
                    true, true
            });
        }
    }

    @Override
    public void onStartTrackingTouch(final SeekBar seekBar) {
    }

    /**
     * Starts a (true, false) render when the user lifts off the seek bar, after the (true, true)
     * renders started during the drag.
     */
    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {
        if (!this.committed) {
            final HdrRenderTask renderTask = new HdrRenderTask(this, (byte) 0);
            renderTask.execute(new Boolean[] {
                    true, false
            });
        }
    }

    /**
     * Each Show button sets previewMode while pressed and resets it to 0 on release or cancel.
     * Every touch event, including moves, starts a render. Touches on the review image go to the
     * gesture handler, and any other view is reported as not consumed.
     */
    @Override
    public boolean onTouch(final View v, final MotionEvent m) {
        int action = m.getAction();
        boolean consumed = true;
        if (v == this.showUnderView) {
            if (action == MotionEvent.ACTION_DOWN) {
                this.previewMode = 1;
            }
            if ((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_CANCEL)) {
                this.previewMode = 0;
            }
            // Keeps the button's pressed look in step with previewMode, since the touch is
            // consumed here.
            v.setPressed(this.previewMode != 0);
            if (!this.committed) {
                final HdrRenderTask renderTask = new HdrRenderTask(this, (byte) 0);
                renderTask.execute(new Boolean[] {
                        true, false
                });
            }
        } else if (v == this.showNormalView) {
            if (action == MotionEvent.ACTION_DOWN) {
                this.previewMode = 3;
            }
            if ((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_CANCEL)) {
                this.previewMode = 0;
            }
            v.setPressed(this.previewMode != 0);
            if (!this.committed) {
                final HdrRenderTask renderTask = new HdrRenderTask(this, (byte) 0);
                renderTask.execute(new Boolean[] {
                        true, false
                });
            }
        } else if (v == this.showOverView) {
            if (action == MotionEvent.ACTION_DOWN) {
                this.previewMode = 2;
            }
            if ((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_CANCEL)) {
                this.previewMode = 0;
            }
            v.setPressed(this.previewMode != 0);
            if (!this.committed) {
                final HdrRenderTask renderTask = new HdrRenderTask(this, (byte) 0);
                renderTask.execute(new Boolean[] {
                        true, false
                });
            }
        } else if (v == this.reviewView) {
            this.reviewTouchHandler.onTouchEvent(m);
        } else {
            consumed = false;
        }
        return consumed;
    }

}
