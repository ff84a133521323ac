/*
 * Saves camera captures to shared storage and records them in the MediaStore. Static settings are
 * set by callers before a capture and read later by updateImage: the storage folder, an optional
 * document tree, the 16:9 crop, the filter name and the timestamp corner. updateImage writes the
 * bytes to a temporary file or document and can decode, crop, filter and stamp them. It then moves
 * the result into place and updates a MediaStore row that insertNewImage created earlier. When a
 * tree uri is persisted, file operations go through DocumentFile rooted at that tree instead of
 * java.io paths.
 */
package com.solronia.camera;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriPermission;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.Media;
import android.util.Log;

import com.solronia.snap.common.BuildFlags;
import com.solronia.snap.exif.ExifReader;
import com.solronia.snap.filtershow.filters.FiltersManager;
import com.solronia.snap.filtershow.imageshow.MasterImage;
import com.solronia.snap.filtershow.pipeline.FilterEnvironment;
import com.solronia.snap.filtershow.pipeline.ImagePreset;
import com.solronia.snap.util.BucketIds;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public final class CameraStorage {
    private static final String TAG = "CameraStorage";

    /**
     * Folder that every jpeg and dng path is built from; it starts as DCIM/Camera on primary
     * storage and updateStorageSettings replaces it.
     */
    public static String storageDirectory;
    /**
     * Base folder without the Camera suffix; createAndroDirectory makes its subfolder here.
     */
    private static String dcimDirectory;
    /**
     * Cache filled on the first getExternalMediaPath call and never recomputed afterwards.
     */
    private static String externalMediaPath;
    /**
     * Set only when a tree uri is taken; when true, getDocumentRoot descends into DCIM/Camera
     * inside the tree.
     */
    private static boolean useCameraSubfolder;
    /**
     * A non-null value switches updateImage and getAvailableSpace to document-tree mode.
     */
    private static Uri treeUri;

    private static final Uri filesUri = MediaStore.Files.getContentUri("external");
    private static final Uri imagesUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

    /**
     * Read by updateImage in the stamp and crop branches; timestampPosition 0 means no stamp, and
     * the filter name "off" makes applyFilter a no-op.
     */
    private static boolean   cropEnabled;
    private static int       timestampPosition;
    private static String       filterName;

    static {
        // These defaults hold until updateStorageSettings and the setters run: no tree, no crop,
        // no stamp and no filter.
        dcimDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString();
        storageDirectory = dcimDirectory + "/Camera";
        treeUri = null;
        cropEnabled = false;
        timestampPosition = 0;
        filterName = "off";
    }

    public static void setCropEnabled(boolean enabled) {
        cropEnabled = enabled;
    }

  // Applies the selected filter to the bitmap, unless filtering is off.
  private static Bitmap applyFilter(Context ctx, Bitmap bitmap) {
    // When the filter is "off", the same bitmap object is returned untouched.
    if (!"off".equals(filterName)) {
        FilterEnvironment environment = new FilterEnvironment();
        FiltersManager.setResources(ctx.getResources());
        FiltersManager filters = FiltersManager.getManager();
        // The filter manager is a shared singleton, and an empty look list marks it as unfilled,
        // so looks, borders, tools and effects are registered only once and later captures reuse
        // them.
        if (filters.getLooks().size() == 0) {
            filters.addLooks(ctx);
            filters.addBorders();
            filters.addTools(ctx);
            filters.addEffects();
        }
        environment.quality = 2;
        environment.scaleFactor = 1;
        environment.filtersManager = filters;
        ImagePreset preset = new ImagePreset();
        preset.loadFilter(filterName);
        environment.imagePreset = preset;
        // The master image's original bounds are set to this bitmap's full size before the preset
        // runs.
        MasterImage.getImage().originalBounds = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Geometry is applied first, then the preset's remaining filters run on that result.
        bitmap = preset.apply(preset.applyGeometry(bitmap, environment), environment);
    }
    return bitmap;
  }

    // Crops the bitmap to a centred 16:9 region.
    private static Bitmap cropTo16by9(Bitmap bitmap) {
        int width  = bitmap.getWidth();
        int height = bitmap.getHeight();
        int newWidth;
        int newHeight;
        int offsetWidth;
        int offsetHeight;
        // Portrait input keeps its full height and trims the width to height*9/16; landscape or
        // square input keeps its full width and trims the height to width*9/16. Example: 3000x4000
        // gives newWidth 2250 and offsetWidth 1500-1125 = 375, keeping columns 375 to 2624.
        if (width < height) {
            newWidth     = height * 9 / 16;
            newHeight    = height;
            offsetWidth  = width/2 - newWidth/2;
            offsetHeight = 0;
        } else {
            newWidth     = width;
            newHeight    = width * 9 / 16;
            offsetWidth  = 0;
            offsetHeight = height/2 - newHeight/2;
        }
        // The clamps keep the rectangle inside the bitmap when the source is already narrower than
        // 16:9. Example: 1000x4000 asks for width 2250 at offset -625; the offset becomes 0 and
        // the width becomes 1000.
        if (offsetWidth  < 0         ) offsetWidth  = 0;
        if (offsetHeight < 0         ) offsetHeight = 0;
        if (newWidth  + offsetWidth  > width ) newWidth  = width - offsetWidth;
        if (newHeight + offsetHeight > height) newHeight = height - offsetHeight;
        bitmap = Bitmap.createBitmap(bitmap, offsetWidth, offsetHeight, newWidth, newHeight);
        return bitmap;
    }

  /**
   * Looks up the Images row whose DATA column equals path and builds its content uri from the _ID.
   * When no row matches, it inserts a row holding only that path and returns the new uri. The
   * cursor is closed on both paths.
   */
  public static Uri getImageUriForPath(ContentResolver resolver, String path) {
    Uri uri;
    Cursor cursor = resolver.query(imagesUri, new String[] { BaseColumns._ID }, MediaStore.Images.Media.DATA + "=? ", new String[] {path}, null);

    if (!cursor.moveToFirst()) {
      ContentValues values = new ContentValues();
      values.put(MediaStore.Images.Media.DATA, path);
      uri = resolver.insert(imagesUri, values);
    } else {
      int id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
      uri = Uri.withAppendedPath(imagesUri, Integer.toString(id));
    }
    cursor.close();
    return uri;
  }

    /**
     * Inserts a complete jpeg row into the external Images table: title, display name title.jpg,
     * date taken, orientation, path and dimensions. Any Throwable from the insert is logged and
     * gives a null uri.
     */
    public static Uri insertImageRecord(ContentResolver resolver,
            String title, long date, int orientation, String filePath,
            int width, int height) {
        ContentValues cv = new ContentValues(9);

        cv.put(Images.Media.TITLE, title);
        cv.put(Images.Media.DISPLAY_NAME, title + ".jpg");
        cv.put(Images.Media.DATE_TAKEN, date);
        cv.put(Images.Media.MIME_TYPE, "image/jpeg");
        cv.put(Images.Media.ORIENTATION, orientation);
        cv.put(Images.ImageColumns.DATA, filePath);
        putDimensions(cv, width, height);

        Uri uri = null;
        try {
            uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
        } catch (Throwable th)  {
            Log.e(TAG, "Failed to write MediaStore" + th);
        }
        return uri;
    }

    /**
     * Inserts a MediaStore record for a new image and returns its uri,
     * or null if the insert failed.
     */
    public static Uri insertNewImage( Context context,
            String title, long date, int width, int height, int format)
    {
        Log.i(TAG,"newImage:"+title+","+format);

        // format selects the extension here: RAW_SENSOR or RAW10 give a .dng path, and
        // anything else gives .jpg.
        String filePath = getImagePath(title, format);

        // Only the date, path and dimensions are stored now; updateImage later fills in the title,
        // mime type, size, orientation and location of the row returned here.
        ContentValues cv = new ContentValues(4);
        cv.put(Images.Media.DATE_TAKEN, date);
        cv.put(Images.ImageColumns.DATA, filePath);
        putDimensions(cv, width, height);

        Uri uri = null;
        try {
            uri = context.getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, cv);
        } catch (Throwable th)  {
            Log.e(TAG, "Failed to new image" + th);
        }
        return uri;
    }

    /**
     * Width and height columns are added only when BuildFlags reports media dimension support;
     * otherwise the values go out without them.
     */
    @TargetApi(16)
    private static void putDimensions(ContentValues values, int width, int height) {
        if (BuildFlags.HAS_MEDIA_DIMENSIONS) {
            values.put(Media.WIDTH,  width);
            values.put(Media.HEIGHT, height);
        }
    }

    /**
     * Recomputes dcimDirectory and storageDirectory from fileName ("Default" means the public DCIM
     * folder) and the subfolder switch. With useDocumentTree "on", SDK above 19 and at least one
     * persisted permission, that permission's tree becomes treeUri and fileName is replaced by the
     * file path the tree maps to. When useDocumentTree is not "on" or the SDK is 19 or lower,
     * treeUri is cleared.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void updateStorageSettings(Context ctx, String fileName, String subFolder, String useDocumentTree) {
        // "on" places pictures in DCIM/Camera below the chosen folder
        boolean updateSubfolder = "on".equals(subFolder);
        // When the tree option is on but no permission is persisted, treeUri and
        // useCameraSubfolder keep their earlier values.
        if (Build.VERSION.SDK_INT > 19 && "on".equals(useDocumentTree)) {
            List<UriPermission> permissions = ctx.getContentResolver().getPersistedUriPermissions();
            if (permissions != null && permissions.size() > 0) {
                // Only the first persisted permission is used, even when several exist.
                treeUri = permissions.get(0).getUri();
                String path = treeUri.getPath();
                useCameraSubfolder = updateSubfolder;
                Log.i(TAG, "uri=" + treeUri);
                Log.i(TAG, "path=" + path);
                // Example: the tree path /tree/primary:Pictures/Cam becomes /Pictures/Cam appended
                // to the primary external storage root, while /tree/primary: alone yields the root
                // itself.
                if (path.startsWith("/tree/primary:")) {
                    // Tree on primary storage
                    path = path.substring(path.indexOf(":")+1);
                    if (path.length() > 0) {
                      path = "/" + path;
                    }
                    fileName = Environment.getExternalStorageDirectory().getPath() + path;
                } else {
                    // Tree on a secondary volume, resolved against its root
                    path = path.substring(path.indexOf(":")+1);
                    if (path.length() > 0) {
                      path = "/" + path;
                    }
                    String external = getExternalMediaPath(ctx);
                    // The secondary volume root is the external media path cut before /Android;
                    // for example, /storage/sd/Android/media/app gives /storage/sd.
                    external = external.substring(0, external.indexOf("/Android"));
                    fileName = external + path;
                }
            }
        } else {
            treeUri = null;
        }
        
    	// Don't update fileName if already null
        if (fileName != null) {
        	
	        // "Default" ignores the subfolder switch here, because the public DCIM folder already
	        // serves as the DCIM level.
	        if ("Default".equals(fileName)) {
	        	dcimDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString();
	        } else {
	        	dcimDirectory = fileName;
	        	
	        	// A custom folder gets DCIM appended when the switch is on, so with Camera added
	        	// below, the result is folder/DCIM/Camera.
	        	if(updateSubfolder) {
	        		dcimDirectory = dcimDirectory + "/DCIM";
	        	}
	        }
	        
	        // Initialize storage directory path
	        storageDirectory = dcimDirectory;
	        // With the switch off, files go straight into dcimDirectory, which for a custom folder
	        // is the folder itself.
	        if(updateSubfolder == true) {
	        	storageDirectory =  storageDirectory + "/Camera";
	        }
	        Log.i(TAG, "Storage.DIRECTORY="+storageDirectory);
	        // Runs only after storageDirectory holds the new path.
	        BucketIds.refresh();
        }
    }

    /**
     * Stamps DATE_TIME in the default time zone and maps the orientation in degrees to the EXIF
     * orientation constant. Only 0, 90, 180 and 270 are accepted; any other value throws
     * AssertionError, an Error that updateImage's catch of Exception does not intercept.
     */
    private static void setExifDateAndOrientation(ExifReader exif, long dateTaken, int orientation) {
        exif.addDateTimeStampTag(ExifReader.TAG_DATE_TIME, dateTaken, TimeZone.getDefault());
        int orientationTag = ExifReader.TAG_ORIENTATION;
        switch (orientation) {
            case 0:
                orientation = ExifInterface.ORIENTATION_NORMAL;
                break;
            case 90:
                orientation = ExifInterface.ORIENTATION_ROTATE_90;
                break;
            case 180:
                orientation = ExifInterface.ORIENTATION_ROTATE_180;
                break;
            case 270:
                orientation = ExifInterface.ORIENTATION_ROTATE_270;
                break;
            default:
                throw new AssertionError("invalid: " + orientation);
        }
        exif.setTag(exif.buildTag(orientationTag, orientation));
        exif.updateTags();
    }

    /**
     * Writes data to path, replacing any existing file; a failure to open or write is logged, not
     * thrown, so callers get no signal of it.
     */
    public static void writeFile(String path, byte[] data) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            out.write(data);
        } catch (Exception e) {
            Log.e(TAG, "Failed to write data", e);
        } finally {
            try {
                out.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Writes the capture for the existing row updateUri, then updates that row. format
     * carries the ImageFormat of data. On a failed write the row is deleted and false is returned.
     */
    public static boolean updateImage(Context context, ContentResolver resolver,
                                   Uri updateUri, String name, Location loc,
                                   int orientation, byte[] data,
                                   int width, int height,
                                   int format, int jpegQuality, ExifReader exif) {

        String filePath;
        String fileName;
        // fileName is the bare document name used in tree mode, while filePath is the full path
        // under storageDirectory used in file mode and in the MediaStore row.
        if (format == ImageFormat.RAW_SENSOR
                || format == ImageFormat.RAW10) {
            fileName = name + ".dng";
        } else {
            fileName = name + ".jpg";
        }

        filePath = getImagePath(name,format);
        // Output goes first to a .tmp sibling and is moved to the final name only after all
        // writing has finished.
        String tmpPath = filePath+".tmp";

        Log.i(TAG,"updateImage:"+filePath+","+format+","+updateUri+","+width+","+height);

        // Write to file
        OutputStream out = null;
        // Tree or file mode is fixed for the whole call by this single read.
        boolean useUri = isUsingTreeUri();
        try {
            // Payloads of 512 bytes or fewer take the no-data path further down; for JPEG format,
            // that path only updates the EXIF of the file already at filePath.
            if (data == null || data.length <= 512) {
                // No payload (see below): nothing is written, so no temp file is opened.
            } else if (useUri) {
                // The temp document is created in the document root; if creation fails, false is
                // returned without deleting the pending MediaStore row.
                Uri tmpUri = createDocumentUri(context, fileName+".tmp", "image/raw");
                if (tmpUri == null) return false;
                out = resolver.openOutputStream(tmpUri);
            } else {
                out = new FileOutputStream(tmpPath);
            }
        } catch (FileNotFoundException e) {
            // A failure to open the temporary output deletes the pending row before returning
            // false.
            Log.e(TAG, "Failed to create image", e);
            deleteImage(context, updateUri);
            return false;
        }

        // Becomes the SIZE column; it stays 0 when nothing is written and the format is neither
        // JPEG nor RAW.
        int tx_size = 0;
        if (data != null && data.length > 512) {
            int length = data.length;
            try {
                // NV21 frames are compressed to JPEG here at jpegQuality. When a reader is
                // supplied, its date and orientation are set and the stream is wrapped, so the
                // EXIF goes out with the compressed data.
                if (format == ImageFormat.NV21) {
                    // data are jpeg in NV21 format
                    YuvImage yuvImage = new YuvImage(data, format, width, height, null);
                    if (exif != null) {
                        setExifDateAndOrientation(exif, System.currentTimeMillis(), orientation);
                        out = exif.getExifWriterStream(out);
                    }
                    yuvImage.compressToJpeg(new Rect(0, 0, width, height), jpegQuality, out);
                } else if (format == ImageFormat.RAW10) {
                    // DNG format, falls back to the raw bytes as JPEG
                    if (!DngUtil.writeDng(out, data, orientation)) {
                        // When DngUtil cannot write the frame, the raw bytes are stored unchanged.
                        // The capture is then treated as JPEG with a .jpg filePath, so the RAW
                        // branch of the MediaStore update is skipped.
                        out.write(data);
                        format = ImageFormat.JPEG;
                        filePath = getJpegPath(name);
                    }
                } else {
                    // For YUV_420_888 without a supplied reader, a fresh reader holding only date
                    // and orientation is made, so the moved file gets those tags.
                    if (format == ImageFormat.YUV_420_888 && exif == null) {
                        // data are jpeg really
                        exif = new ExifReader();
                        setExifDateAndOrientation(exif, System.currentTimeMillis(), orientation);
                    }

                    // Stamp branch: decodes the bytes into a mutable bitmap so a Canvas can draw
                    // on it, optionally crops and filters it, draws the date and time, and
                    // re-encodes at jpegQuality. Width and height are then taken from the result.
                    if (timestampPosition != 0) {

                        // add date/time here
                        DateFormat displayFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
                        String sTimestamp = displayFormat.format(new Date());

                        // As in the crop and filter branches, EXIF comes from the original
                        // bytes, since the stamp is drawn for the orientation it records.
                        if (exif == null) {
                            exif = new ExifReader();
                            exif.readExif(data);
                        }
                        BitmapFactory.Options bmapOpts = new BitmapFactory.Options();
                        bmapOpts.inMutable = true;
                        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, length, bmapOpts);

                        // Cropping happens before filtering, so the filter sees the 16:9 bitmap.
                        if (cropEnabled) bitmap = cropTo16by9(bitmap);

                        bitmap = applyFilter(context, bitmap);

                        Canvas canvas = new Canvas(bitmap);
                        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                        p.setColor(Color.rgb(255, 255, 255));
                        // Text size comes from the height argument, not from the decoded bitmap;
                        // for example, height 3000 gives 3000/32 = 93 px text.
                        p.setTextSize(height / 32);
                        int shadowDist = CameraUtil.dpToPixel(3);
                        p.setShadowLayer(shadowDist, 0, 0, Color.argb(255, 0, 0, 0));

                        Rect srcRect = new Rect();
                        p.getTextBounds(sTimestamp,0,sTimestamp.length(),srcRect);
                        Log.i(TAG,"sTimestamp:"+orientation+","+srcRect+","+srcRect.left +","+srcRect.top);

                        // Offset from edge
                        int bw  = canvas.getWidth();
                        int bh = canvas.getHeight();
                        int xo = 0;
                        int yo = 0;
                        int dd = CameraUtil.dpToPixel(4);
                        // The canvas is rotated about its centre by -orientation so the text lines
                        // up with the orientation the row records. For 90 and 270, bw and bh are
                        // swapped so the corner maths below works in the rotated frame. Example: a
                        // 4000x3000 bitmap at 90 uses bw 3000 and bh 4000.
                        canvas.translate(bw/2, bh/2);
                        canvas.rotate(-orientation);
                        if ((orientation==90)||(orientation==270)){
                            bw = canvas.getHeight();
                            bh = canvas.getWidth();
                        }
                        canvas.translate(-bw/2, -bh/2);

                        // upper left
                        if (timestampPosition == 1) {
                        xo = -srcRect.left + dd;
                        yo = -srcRect.top + dd;
                        }

                        // upper right
                        if (timestampPosition == 2) {
                        xo = bw-srcRect.right-dd*2;
                        yo = -srcRect.top+dd;
                      }

                        // lower left
                        if (timestampPosition == 3) {
                        xo = -srcRect.left+dd;
                        yo = bh-srcRect.bottom-dd;
                        }

                        // lower right
                        if (timestampPosition == 4) {
                        xo = bw-srcRect.right-dd*2;
                        yo = bh-srcRect.bottom-dd;
                      }

                        canvas.translate(xo,yo);
                        canvas.drawText(sTimestamp, 0, 0, p);

                        // write bitmap bits to file
                        bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, out);
                        width = bitmap.getWidth();
                        height = bitmap.getHeight();
                    }

                    // crop and filter
                    else if (cropEnabled) {
                        // Crop branch: EXIF is read from the original bytes, because
                        // Bitmap.compress writes none. The cropped bitmap is filtered and
                        // re-encoded.
                        exif = new ExifReader();
                        exif.readExif(data);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, length);
                        bitmap = cropTo16by9(bitmap);
                        bitmap = applyFilter(context, bitmap);

                        // write bitmap bits to file
                        bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, out);
                        width = bitmap.getWidth();
                        height = bitmap.getHeight();
                    }

                    else if (!"off".equals(filterName)) {
                        // Filter-only branch: same as the crop branch without the crop, decoded
                        // mutable.
                        exif = new ExifReader();
                        exif.readExif(data);
                        BitmapFactory.Options bmapOpts = new BitmapFactory.Options();
                        bmapOpts.inMutable = true;
                        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, length, bmapOpts);
                        bitmap = applyFilter(context, bitmap);

                        // write bitmap bits to file
                        bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, out);
                        width = bitmap.getWidth();
                        height = bitmap.getHeight();
                    } else {
                        // With no stamp, crop or filter, the bytes are written unchanged.
                        out.write(data);
                    }
                }

                // Move the temporary file into place
                if (!useUri) {
                    // In file mode, a reader means the temp file is copied to filePath with that
                    // EXIF merged and the temp is deleted; without a reader, the temp is just
                    // renamed. In tree mode only the document rename happens.
                    if (exif != null) {
                        exif.copyWithExif(tmpPath, filePath);
                        new File(tmpPath).delete();
                    } else {
                        new File(tmpPath).renameTo(new File(filePath));
                    }
                } else {
                    renameImage(context, fileName+".tmp", fileName);
                }
                // SIZE for formats other than JPEG is read from the final file; for JPEG it is the
                // input length, even when the bytes were re-encoded.
                tx_size = format != ImageFormat.JPEG ? (int)new File(filePath).length() : length;
            } catch (Exception e) {
                Log.e(TAG, "Failed to write image", e);
                // Any exception while writing or moving deletes the pending row; the finally block
                // still closes the stream.
                deleteImage(context, updateUri);
                return false;
            } finally {
                try {
                    if (out != null) out.close();
                } catch (Exception e) {
                }
            }
        } else if (format == ImageFormat.JPEG) {
            // JPEG with no payload: the file at filePath is taken as already written, so only its
            // size is read and its EXIF is rewritten with the date and orientation.
            try {
                tx_size = (int)new File(filePath).length();
                // A missing reader returns false here without deleting the row, unlike the write
                // failures above.
                if (exif == null) {
                    Log.e(TAG, "Passed null jpeg data");
                    return false;
                }
                setExifDateAndOrientation(exif, System.currentTimeMillis(), orientation);
                exif.writeExif(filePath, exif.getAllTags());
            } catch (Exception e) {
                Log.e(TAG, "Failed to set orientation image", e);
                return false;
            }
        }
        Log.i(TAG, "Image Written:" + filePath + "," + format);

        ContentValues values = new ContentValues(9);
        // One timestamp feeds DATE_TAKEN in milliseconds and DATE_ADDED and DATE_MODIFIED in
        // seconds; for example, 12345678 ms gives 12345.
        long dateTaken = System.currentTimeMillis();
        // Add everything to media store
        values.put(Images.Media.TITLE, name);
        // RAW formats that reach this point keep the .dng path, and their size is read again from
        // that file.
        if (format == ImageFormat.RAW_SENSOR
                || format == ImageFormat.RAW10) {
            filePath = getDngPath(name);
            tx_size = (int)new File(filePath).length();
            values.put(Images.Media.DISPLAY_NAME, name + ".dng");
            values.put(Images.ImageColumns.DATA, filePath);
            values.put(Images.Media.MIME_TYPE, "image/x-adobe-dng");
        } else {
            values.put(Images.Media.DISPLAY_NAME, name + ".jpg");
            values.put(Images.Media.MIME_TYPE, "image/jpeg");
            values.put(Images.ImageColumns.DATA, filePath);
        }
        values.put(Images.Media.DATE_TAKEN,dateTaken);
        values.put(Images.Media.DATE_ADDED,dateTaken / 1000L);
        values.put(Images.Media.DATE_MODIFIED,dateTaken / 1000L);
        values.put(Images.Media.ORIENTATION, orientation);
        values.put(Images.Media.SIZE,tx_size);
        putDimensions(values, width, height);
        // Latitude and longitude are stored only when a location was passed.
        if (loc != null) {
            values.put(Images.Media.LATITUDE, loc.getLatitude());
            values.put(Images.Media.LONGITUDE, loc.getLongitude());
        }
        try {
            // The row is updated by its uri with no selection; a failure is only logged, and the
            // method still returns true with the file left in place.
            resolver.update(updateUri, values, null, null);
        } catch (Throwable th)  {
            Log.e(TAG, "Failed to update image" + th);
            return true;
        }

        Log.i(TAG,"updatedImage:"+filePath+","+format);
        return true;
    }

    /**
     * Finds the last path segment of oldName in the document root and renames it; returns true
     * whenever the document was found, whatever renameTo reports.
     */
    public static boolean renameImage(Context ctx, String oldName, String newName) throws FileNotFoundException {
        boolean result = false;
        android.support.v4.provider.DocumentFile doc = getDocumentRoot(ctx).findFile(getFileName(oldName));
        if (doc != null) {
            doc.renameTo(getFileName(newName));
            result = true;
        }
        return result;
    }

    public static void setFilterName(String name) {
        filterName = name;
    }

    /**
     * Returns the text after the last slash, or the whole string when there is none; for example,
     * a/b/c.jpg gives c.jpg.
     */
    private static String getFileName(String s) {
        return s.substring(s.lastIndexOf("/")+1);
    }

    /**
     * Built from the current storageDirectory, so the result changes after updateStorageSettings.
     */
    public static String getJpegPath(String title) {
        return storageDirectory+"/"+title+".jpg";
    }

    public static String getDngPath(String title) {
        return storageDirectory+"/"+title+".dng";
    }

    /**
     * 0 disables the stamp; 1 to 4 select upper left, upper right, lower left and lower right in
     * updateImage.
     */
    public static void setTimestampPosition(int timestamp) {
        timestampPosition = timestamp;
    }

    /**
     * Creates a document named by the last segment of file inside the root built from treeUri, so
     * it needs tree mode; returns null when creation fails.
     */
    public static Uri createDocumentUri(Context context, String file, String mimeType) {
        android.support.v4.provider.DocumentFile doc = getDocumentRoot(context).createFile(mimeType, getFileName(file));
        return doc == null ? null : doc.getUri();
    }

    /**
     * RAW_SENSOR and RAW10 map to the .dng path; every other format maps to .jpg.
     */
    private static String getImagePath(String title, int format) {
        String filePath = "";
        if (format == ImageFormat.RAW_SENSOR || format == ImageFormat.RAW10) {
            filePath = getDngPath(title);
        } else {
            filePath = getJpegPath(title);
        }
        return filePath;
    }

    /**
     * Deletes the MediaStore row; any Throwable is logged and swallowed.
     */
    public static void deleteImage(Context ctx, Uri imUri) {
        try {
            ctx.getContentResolver().delete(imUri, null, null);
        } catch (Throwable ex) {
            Log.e(TAG, "Failed to delete image: " + imUri);
        }
    }

    /**
     * Finds the document by the last segment of uri inside the document root and returns
     * DocumentFile.delete's result, or false when no such document exists.
     */
    public static boolean deleteDocumentFile(Context ctx, String uri) {
        boolean result = false;
        android.support.v4.provider.DocumentFile doc = getDocumentRoot(ctx).findFile(getFileName(uri));
        if (doc != null) {
            result = doc.delete();
        }
        return result;
    }

    public static boolean isUsingTreeUri() {
        return (treeUri != null);
    }

    /**
     * Creates the folder under dcimDirectory when it is absent; a failure is only logged.
     */
    public static void createAndroDirectory() {
        File dir = new File(dcimDirectory, "100ANDRO");
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e(TAG, "Failed to create " + dir.getPath());
        }
    }

    /**
     * True on API 19 and above when getExternalFilesDirs lists a second, non-null entry; on older
     * versions it is always false.
     */
    @TargetApi(19)
    public static boolean hasSecondaryStorage(Context ctx) {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= 19) {
            // Has secondary storage
            File[] files = ctx.getExternalFilesDirs(null);
            result = files.length > 1 && files[1] != null;
        }
        return result;
    }

    /**
     * Returns and caches the second volume's directory when one exists, otherwise the primary
     * external files directory. Above API 20 the second entry of getExternalMediaDirs is used, on
     * 19 and 20 the second entry of getExternalFilesDirs, and below that only the primary
     * directory.
     */
    @TargetApi(19)
    public static String getExternalMediaPath(Context ctx) {
        if (Build.VERSION.SDK_INT > 20) {
            if (externalMediaPath == null) {
                String result = ctx.getExternalFilesDir(null).toString();
                File[] files = ctx.getExternalMediaDirs();
                if (files.length > 1 && files[1] != null) {
                    result = files[1].getAbsolutePath();
                }
                externalMediaPath = result;
            }
        } else if (externalMediaPath == null) {
            String result = ctx.getExternalFilesDir(null).toString();
            if (Build.VERSION.SDK_INT >= 19) {
                // Has secondary storage
                File[] files = ctx.getExternalFilesDirs(null);
                if (files.length > 1 && files[1] != null) {
                    result = files[1].getAbsolutePath();
                }
            }
            externalMediaPath = result;
        }
        return externalMediaPath;
    }

    /**
     * Wraps treeUri as a DocumentFile. With the subfolder switch on, it descends into DCIM and
     * then Camera, creating each when missing. If DCIM cannot be made, the tree root is used; if
     * Camera cannot be made, its parent is used.
     */
    private static android.support.v4.provider.DocumentFile getDocumentRoot(Context ctx) {
        android.support.v4.provider.DocumentFile root = android.support.v4.provider.DocumentFile.fromTreeUri(ctx, treeUri);
        if (useCameraSubfolder) {
            android.support.v4.provider.DocumentFile pictures = root.findFile("DCIM");
            if (pictures == null) pictures = root.createDirectory("DCIM");
            if (pictures == null) pictures = root;
            android.support.v4.provider.DocumentFile camera = pictures.findFile("Camera");
            if (camera == null) camera = pictures.createDirectory("Camera");
            if (camera != null) pictures = camera;
            root = pictures;
        }
        return root;
    }

    /**
     * Returns free bytes at storageDirectory, or -2 while external storage is being checked. In
     * file mode it returns -1 when the folder cannot be made or written, and -3 when StatFs fails.
     */
    public static long getAvailableSpace(Context ctx) {
        String state = Environment.getExternalStorageState();
        Log.d(TAG, "External storage state=" + state);
        if (Environment.MEDIA_CHECKING.equals(state)) {
            return -2L;
        }
        File path = new File(storageDirectory);
        // In tree mode the folders are created through getDocumentRoot instead of mkdirs, and
        // writability is not checked.
        if (isUsingTreeUri()) {
            if (!path.exists()) {
                // Finds or creates DCIM, then Camera inside it.
                getDocumentRoot(ctx);
            }
        } else {
            path.mkdirs();
            if (!path.isDirectory() || !path.canWrite()) {
                return -1L;
            }
        }
        try {
            StatFs stat = new StatFs(storageDirectory);
            // The cast to long comes before the multiply so large volumes do not overflow int; for
            // example, 1000 free blocks of 4096 bytes give 4096000.
            return stat.getAvailableBlocks() * (long) stat.getBlockSize();
        } catch (Exception e) {
            Log.i(TAG, "Fail to access external storage", e);
            return -3L;
        }
    }

}
