/*
 * Adapts the camera2 API to the string-keyed, Camera.Parameters-style CameraParameters interface.
 * Setters only record values in fields and translate mode names to camera2 constants.
 * applyCaptureSettings later copies those fields into a CaptureRequest.Builder. Many getters read
 * CameraCharacteristics from the shared Camera2ManagerImpl and also fill fields that later calls
 * depend on: region counts, ISO and shutter ranges, rawSize, zoomRatios and the emulated-exposure
 * flag. Changes that need a new capture session set restartRequired instead of taking effect
 * directly.
 */
package com.solronia.camera;

import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.ColorSpaceTransform;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.location.Location;
import android.os.Build;
import android.util.Log;
import android.util.Pair;
import android.util.Range;
import android.util.Rational;
import android.util.Size;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Camera2 implementation of CameraParameters, mirroring android.hardware.Camera.Parameters. */
@SuppressWarnings("all")
public final class Camera2Parameters implements CameraParameters {

  final Camera2ManagerImpl manager;
  public int pictureWidth;
  public int pictureHeight;
  public int previewWidth;
  public int previewHeight;
  public int exposureCompensation;
  public int afMode;
  /**
   * Index into zoomRatios, not a ratio; applyCaptureSettings falls back to 1x when the index is
   * out of range or zoomRatios is still null.
   */
  public int zoom;
  public int rotation;
  private String whiteBalance;
  private String focusMode;
  public int awbMode;
  private String flashMode;
  private String sceneMode;
  int controlSceneMode;
  int antibandingMode;
  int effectMode;
  int edgeMode;
  private String colorEffect;
  int jpegQuality;
  int previewFpsMax;
  int previewFpsMin;
  /**
   * Built lazily by getZoomRatios; holds Integer percentages (100 = 1x) in steps of 5.
   */
  List zoomRatios;
  Size rawSize;
  public boolean aeLock;
  public boolean awbLock;
  private Camera.Area focusArea;
  private Camera.Area meteringArea;
  int maxAfRegions;
  int maxAeRegions;
  int maxAwbRegions;
  /**
   * Single-element arrays kept for the life of the object; setFocusAreas and setMeteringAreas
   * replace element 0 rather than the array.
   */
  MeteringRectangle[] afRegions;
  MeteringRectangle[] aeRegions;
  Integer aeMode;
  /**
   * Null means FLASH_MODE is left out of the request; setFlashMode always makes it non-null.
   */
  Integer flashControlMode;
  /**
   * Set when a change to sizes, raw capture, low light, HDR or buffer count needs a new session;
   * it is only set here, never cleared.
   */
  boolean restartRequired;
  private float focusDistance;
  private long minFrameDuration;
  boolean rawCapture;
  /**
   * Either "auto" or a number; applyCaptureSettings parses it when isManualExposure holds.
   */
  String iso;
  /**
   * Either "auto" or a speed in 1/seconds (for example "250" means 1/250 s), not a duration.
   */
  String shutter;
  int noiseReductionMode;
  private String videoSize;
  int videoWidth;
  int videoHeight;
  int saturation;
  Location location;
  /**
   * Filled only by get("shutter-values"), in 1/seconds; the shutter-pct conversions divide by and
   * take logs of these, so that key must be read first.
   */
  private float shutterRangeMin;
  private float shutterRangeMax;
  /**
   * Filled only by get("iso-values"); the iso-pct conversions depend on it.
   */
  private int isoRangeMax;
  private int isoRangeMin;
  /**
   * Set by getMaxExposureCompensation when the device reports no positive range; after that the
   * step and minimum come from fixed values.
   */
  boolean emulatedExposureCompensation;
  float hdrPercentage;
  float hdrBrightnessGain;
  private boolean saturationSupported;
  int oisMode;
  public boolean hdrEnabled;
  private int[] colorTransformBuffer;
  public boolean lowLight;
  int hdrLowEv = -2;
  int hdrHighEv = 2;
  final long nanosPerSecond = 1000000000L;
  private int zoomMultiplier = 2;
  /**
   * Array index equals the camera2 CONTROL_SCENE_MODE constant, with "auto" at the DISABLED slot
   * 0, so indices convert in both directions.
   */
  String[] sceneModes = { "auto", "face-priority", "action", "portrait", "landscape",
    "night", "night-portrait", "theatre", "beach", "snow", "sunset",
    "steadyphoto", "fireworks", "sports", "party", "candlelight",
    "barcode", "high-speed-video", "hdr" };
  /**
   * Index equals the camera2 CONTROL_AWB_MODE constant, "off" being 0.
   */
  String[] whiteBalanceModes = { "off", "auto", "incandescent", "fluorescent",
    "warm-fluorescent", "daylight", "cloudy-daylight", "twilight",
    "shade" };
  /**
   * Index equals the camera2 CONTROL_EFFECT_MODE constant, "none" being OFF (0).
   */
  String[] colorEffects = { "none", "mono", "negative", "solarize", "sepia",
    "posterize", "whiteboard", "blackboard", "aqua" };

  /**
   * Needs manager.cameraCharacteristics, and manager.processing if it is used, to be ready before
   * construction, because the size lists are read here; an empty picture or preview list throws on
   * get(0).
   */
  public Camera2Parameters(Camera2ManagerImpl mgr) {
    manager = mgr;
    // The camera's own sizes: the largest picture size, and the first listed preview size of its
    // aspect ratio up to 1920x1080 pixels (else the first listed one).
    List<CameraSize> sizes = getSupportedPictureSizes();
    CameraSize picture = sizes.get(0);
    for (CameraSize size : sizes) {
      if (size.width * size.height > picture.width * picture.height) picture = size;
    }
    pictureWidth = picture.width;
    pictureHeight = picture.height;
    List<CameraSize> previews = getSupportedPreviewSizes();
    CameraSize preview = previews.get(0);
    for (CameraSize size : previews) {
      // Same aspect ratio tested by cross-multiplying, so no division is needed: for a 4000x3000
      // picture, 1440x1080 gives 1440*3000 = 1080*4000 = 4,320,000 and is taken, while 1920x1080
      // is not.
      if (size.width * picture.height == size.height * picture.width
          && size.width * size.height <= 1920 * 1080) {
        preview = size;
        break;
      }
    }
    previewWidth = preview.width;
    previewHeight = preview.height;
    exposureCompensation = 0;
    zoom = 1;
    whiteBalance = Camera.Parameters.WHITE_BALANCE_AUTO;
    focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
    flashMode = Camera.Parameters.FLASH_MODE_AUTO;
    sceneMode = Camera.Parameters.SCENE_MODE_AUTO;
    controlSceneMode = 0;
    antibandingMode = 0;
    effectMode = 0;
    edgeMode = 0;
    colorEffect = Camera.Parameters.EFFECT_NONE;


    jpegQuality = 85;
    previewFpsMax = 30;
    previewFpsMin = 30;
    // Zero metering rectangles stand for "no region" until setFocusAreas or setMeteringAreas is
    // called with exactly one area.
    afRegions = new MeteringRectangle[] {Camera2ManagerImpl.zeroMetering};
    aeRegions = new MeteringRectangle[] {Camera2ManagerImpl.zeroMetering};
    maxAfRegions = 1;
    maxAeRegions = 1;
    maxAwbRegions = 0;
    aeMode = CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH;
    flashControlMode = null;
    minFrameDuration = 0;
    rawCapture = false;
    iso = "auto";
    shutter = "auto";
    noiseReductionMode = 0;
    videoSize = "1280x720";
    videoWidth = 1280;
    videoHeight = 720;
    saturation = 0;
    location = null;
    lowLight = false;
    oisMode = 0;
    hdrEnabled = false;
    hdrPercentage = -1.0f;
    hdrBrightnessGain = 1.0f;
    colorTransformBuffer = new int[18];
  }
  
  /**
   * Maps Camera.Area coordinates in -1000..1000 to sensor pixels inside the current crop region.
   * Example with a 4000x3000 crop at (0,0): left -500 becomes fraction 0.25 and pixel 1000, right
   * 500 becomes 3000, top -1000 becomes 0, bottom 1000 becomes 3000 and is clamped to 2999. The
   * result has width 2000 and height 2999, with the area's weight.
   */
  private MeteringRectangle toMeteringRectangle(Camera.Area area) {
    double l = (area.rect.left + 1000) / 2000.0;
    double u = (area.rect.top + 1000) / 2000.0;
    double r = (area.rect.right + 1000) / 2000.0;
    double b = (area.rect.bottom + 1000) / 2000.0;
    int left = clamp(l * manager.device.cropRegion.width() + manager.device.cropRegion.left, manager.device.cropRegion.width() - 1);
    int right = clamp(r * manager.device.cropRegion.width() + manager.device.cropRegion.left, manager.device.cropRegion.width() - 1);
    int top = clamp(u * manager.device.cropRegion.height() + manager.device.cropRegion.top, manager.device.cropRegion.height() - 1);
    int bottom = clamp(b * manager.device.cropRegion.height() + manager.device.cropRegion.top, manager.device.cropRegion.height() - 1);
    return new MeteringRectangle(left, top, right - left, bottom - top, area.weight);
  }
  
  /**
   * Limits x to [0, max], then truncates; x is non-negative at that point, so truncation acts as
   * floor.
   */
  private static int clamp(double x, int max) {
    x = Math.max(x, 0.0);
    x = Math.min(x,  max);
    return (int) x;
  }
  
  /**
   * Always false with rawCapture. Compares the render target's picture size, not this object's
   * pictureWidth and pictureHeight.
   */
  private boolean isPictureSizeSupported() {
    // Uses the YUV_420_888 output sizes, so low light and HDR are accepted only when the chosen
    // picture size is also a YUV stream size.
    if (!rawCapture) {
      StreamConfigurationMap map = 
          manager.cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
      Size[] sizes = map.getOutputSizes(ImageFormat.YUV_420_888);
      for (Size item : sizes) {
          if (item.getHeight() == manager.parameters.pictureHeight &&
                  item.getWidth() == manager.parameters.pictureWidth) {
              return true;
          }
      }
    }
    return false;
  }

  /**
   * Array values need Arrays.toString because an array's own toString prints only type and hash; a
   * null obj throws NullPointerException at the final call.
   */
  private static String formatValue(Object obj) {
    if (obj instanceof int[]) return Arrays.toString((int[]) obj);
    if (obj instanceof float[]) return Arrays.toString((float[]) obj);
    if (obj instanceof Range[]) return Arrays.toString((Range[]) obj);
    if (obj instanceof boolean[]) return Arrays.toString((boolean[]) obj);
    if (obj instanceof Pair[]) return Arrays.toString((Pair[]) obj);
    if (obj instanceof Rational[]) return Arrays.toString((Rational[]) obj);
    if (obj instanceof Point[]) return Arrays.toString((Point[]) obj);
    if (obj instanceof MeteringRectangle[]) return Arrays.toString((MeteringRectangle[]) obj);
    return obj.toString();
  }


  /**
   * Later calls on the same key override earlier ones, so the order matters. Face detection
   * overwrites the control and scene mode, saturation overwrites AWB mode, and manual exposure
   * overwrites AE and flash mode. The tag lets capture callbacks see which CaptureType the request
   * was built for.
   */
  public final void applyCaptureSettings(
          CaptureRequest.Builder builder,
          CaptureType type) {
    builder.setTag(type);
    builder.set(CaptureRequest.CONTROL_AWB_MODE, awbMode);
    // controlSceneMode 0 is the "auto" entry of sceneModes, which runs plain auto control instead
    // of a scene.
    if (controlSceneMode != 0) {
      builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_USE_SCENE_MODE);
      builder.set(CaptureRequest.CONTROL_SCENE_MODE, controlSceneMode);
    }
    else builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
    builder.set(CaptureRequest.CONTROL_AF_MODE, afMode);
    // Noise reduction is forced to 0 only when low-light or HDR is on and
    // DeviceQuirks.noiseReductionOffForLowLightHdr is set. Every other path uses noiseReductionMode.
    if (lowLight || hdrEnabled) {
        if (DeviceQuirks.noiseReductionOffForLowLightHdr) builder.set(CaptureRequest.NOISE_REDUCTION_MODE, 0);
        else builder.set(CaptureRequest.NOISE_REDUCTION_MODE, noiseReductionMode);
    }
    else builder.set(CaptureRequest.NOISE_REDUCTION_MODE, noiseReductionMode);
    // A manual focus distance is sent only with AF off; "infinity" and "manual" both select AF
    // off, and "infinity" forces the distance to 0.
    if (afMode == CameraMetadata.CONTROL_AF_MODE_OFF) {
        builder.set(CaptureRequest.LENS_FOCUS_DISTANCE, focusDistance);
    } 
    
    // HOT_PIXEL_MODE is set only when the device lists FAST; otherwise the key is left at the
    // template's value. Aberration correction below follows the same rule.
    int[] modes = manager.cameraCharacteristics.get(CameraCharacteristics.HOT_PIXEL_AVAILABLE_HOT_PIXEL_MODES);
    if (modes != null) {
        for (int i : modes) {
            if (i == CameraMetadata.HOT_PIXEL_MODE_FAST)
                builder.set(CaptureRequest.HOT_PIXEL_MODE, CameraMetadata.HOT_PIXEL_MODE_FAST);
        }
    }
    
    modes = manager.cameraCharacteristics.get(CameraCharacteristics.COLOR_CORRECTION_AVAILABLE_ABERRATION_MODES);
    if (modes != null) {
        for (int i : modes) {
            if (i == CameraMetadata.COLOR_CORRECTION_ABERRATION_MODE_HIGH_QUALITY)
                builder.set(CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE, CameraMetadata.COLOR_CORRECTION_ABERRATION_MODE_HIGH_QUALITY);
        }
    }
   
    if (manager.device.faceDetectionEnabled) {
      // Enable face detection.
      int[] faceModes = manager.cameraCharacteristics.get(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES);
      
      // SIMPLE is written first and FULL afterwards, so when both are listed the second loop's
      // FULL is the value that stays.
      for (int r : faceModes) {
        if (r == CaptureRequest.STATISTICS_FACE_DETECT_MODE_SIMPLE) {
            builder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, r);
        }   
      }
      // Prefer FULL mode when it is available.
      for (int r : faceModes) {
        if (r == CaptureRequest.STATISTICS_FACE_DETECT_MODE_FULL) {
            builder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, r);
        }   
      }
      // Face priority needs scene-mode control, so this replaces the CONTROL_MODE and
      // CONTROL_SCENE_MODE chosen above.
      builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_USE_SCENE_MODE);
      builder.set(CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_FACE_PRIORITY);
    } else builder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF);
    builder.set(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE, antibandingMode);
    builder.set(CaptureRequest.CONTROL_AE_LOCK, aeLock);
    builder.set(CaptureRequest.CONTROL_AWB_LOCK, awbLock);
    if (manager.DEBUG) Log.i("Camera2impl", "Flash mode=" + flashControlMode + "," + aeMode);
    if (flashControlMode != null) builder.set(CaptureRequest.FLASH_MODE, flashControlMode);
    builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, exposureCompensation);
    builder.set(CaptureRequest.CONTROL_EFFECT_MODE, effectMode);
    // The JPEG quality key takes a byte; the 0..100 quality range fits.
    builder.set(CaptureRequest.JPEG_QUALITY, (byte)jpegQuality);
    builder.set(CaptureRequest.JPEG_ORIENTATION, rotation);
    // Fps values are plain frames per second here; setPreviewFpsRange has already divided the
    // API's x1000 values.
    builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, Range.create(previewFpsMin, previewFpsMax));
    if (manager.DEBUG) Log.i("Camera2impl", "mPreviewFps:" + previewFpsMin + "-" + previewFpsMax);
    if (maxAfRegions > 0) {
        builder.set(CaptureRequest.CONTROL_AF_REGIONS, afRegions);
        if (manager.DEBUG) Log.i("Camera2impl", "mAFRegions:" + afRegions[0]);
    }
    if (maxAeRegions > 0) {
        builder.set(CaptureRequest.CONTROL_AE_REGIONS, aeRegions);
    }
    if (maxAwbRegions > 0) {
        builder.set(CaptureRequest.CONTROL_AWB_REGIONS, aeRegions);
    }
    builder.set(CaptureRequest.CONTROL_AE_MODE, aeMode);
    builder.set(CaptureRequest.EDGE_MODE, edgeMode);
    if (saturation != 0) {
        if (manager.DEBUG) Log.i("Camera2impl", "setSaturation:" + manager.device.delayCount + "," + manager.colorTransform);
        // set("saturation") clears colorTransform and sets delayCount to 4, so a new transform is
        // applied only once the manager holds a fresh colorTransform and delayCount is 2.
        if (manager.device.delayCount == 2 && manager.colorTransform != null) {
            int[] tf = new int[18];
            manager.colorTransform.copyElements(tf, 0);
            // Normalize each element to a denominator of 128.
            for (int i = 0; i < 9; i++) {
                // Rationals become a fixed denominator of 128, for example 3/2 becomes 192/128.
                tf[i*2] = 128*tf[i*2]/tf[i*2+1];
                tf[i*2+1] = 128;            
            }
            if (manager.DEBUG) Log.i("Camera2impl", "mTransform:" + formatValue(tf));
            // r runs from 0 at saturation -5 to 10/3 at +5, and r1 = (1 - r) * 0.33. Each row of
            // the matrix is r + r1 on the diagonal and r1 elsewhere, so a row sums to about 1 and
            // greys stay grey. At -5 every entry is 0.33, giving monochrome. At -2, r = 1 and r1 =
            // 0, giving identity (128/128). At +1, r = 2, giving 213/128 on the diagonal and
            // -42/128 off it.
            float r = (saturation + 5.0f) / 3.0f;
            float r0 = 0.33f, r1;
            r1 = (1.0f-r)*r0;
            ColorSpaceTransform transformation;
            int[] matrix = new int[18];
            matrix[0] = (int) ((r1 + r) * 128);
            matrix[1] = 128;
            matrix[2] = (int) (r1 * 128);
            matrix[3] = 128;
            
            matrix[4] = (int) (r1 * 128);
            matrix[5] = 128;
            matrix[6] = (int) (r1 * 128);
            matrix[7] = 128;
            
            matrix[8] = (int) ((r1 + r) * 128);
            matrix[9] = 128;
            matrix[10] = (int) (r1 * 128);
            matrix[11] = 128;
            
            matrix[12] = (int) (r1 * 128);
            matrix[13] = 128;
            matrix[14] = (int) (r1 * 128);
            matrix[15] = 128;
            
            matrix[16] = (int) ((r + r1) * 128);
            matrix[17] = 128;
            
            if (manager.DEBUG) Log.i("Camera2impl", "mTransform1:" + formatValue(matrix));
            if (manager.DEBUG) Log.i("Camera2impl", "mTransform2:" + formatValue(matrix));
            
            transformation = new ColorSpaceTransform(matrix);
            // The transform is honoured only with AWB and colour correction in their manual (0)
            // modes; gains are added as well for one specific Build.PRODUCT.
            builder.set(CaptureRequest.CONTROL_AWB_MODE, 0);
            builder.set(CaptureRequest.COLOR_CORRECTION_MODE, 0);
            if ((manager.whiteBalanceGains != null) && (Build.PRODUCT.equals("volantis"))) builder.set(CaptureRequest.COLOR_CORRECTION_GAINS, manager.whiteBalanceGains);
            builder.set(CaptureRequest.COLOR_CORRECTION_TRANSFORM, transformation);
        }
    }
    
    // AE off means the sensor uses the sensitivity and exposure time below, and the flash is
    // turned off as well.
    if (isManualExposure()) {
      builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
      builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
      int sensitivity = 100;
      // An unparseable iso string keeps the default of 100; a non-numeric shutter string, by
      // contrast, throws NumberFormatException from parseFloat.
      if (!"auto".equals(iso)) {
        try {
          sensitivity = Integer.parseInt(iso);
        } catch (NumberFormatException e) {
        }
      }
      // The default is 33 ms, about one frame at 30 fps. The shutter value is a speed, so "250"
      // gives 1e9 / 250 = 4,000,000 ns.
      long frameDurationNs = 1000 * 1000 * 33;
      if (!"auto".equals(shutter)) {
        float shutterSpeed = Float.parseFloat(shutter);
        frameDurationNs = (long)(nanosPerSecond / shutterSpeed);
      }
      // Limit the exposure time to 1/2 second except for still captures.
      if (type != CaptureType.CAPTURE) {
        // A preview or other non-still request with shutter "1.2" (833,333,333 ns) is capped to
        // 500,000,000 ns.
        if (frameDurationNs > 500 * 1000 * 1000) frameDurationNs = 500 * 1000 * 1000;
      }
      builder.set(CaptureRequest.SENSOR_SENSITIVITY, sensitivity);
      builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, frameDurationNs);
    }
    // minFrameDuration stays 0 until getSupportedVideoSizes finds a RAW_SENSOR size; then the RAW
    // minimum frame duration is requested.
    if (minFrameDuration != 0) {
        builder.set(CaptureRequest.SENSOR_FRAME_DURATION, minFrameDuration);
    }

    int xCenter = manager.device.cropRegion.width() / 2;
    int yCenter = manager.device.cropRegion.height() / 2;
    float value = 1;
    // Crop is centred on the crop region and shrunk by the ratio. With 4000x3000 and zoom index 20
    // (ratio 200, so 2.0), xDelta is 1000 and yDelta 750, giving Rect(1000, 750, 3000, 2250).
    if (zoomRatios != null && zoom < zoomRatios.size()) {
        value = (float)(Integer)zoomRatios.get(zoom) / 100.0f;
    }
    int xDelta = (int) (0.5f * manager.device.cropRegion.width() / value);
    int yDelta = (int) (0.5f * manager.device.cropRegion.height() / value);
    builder.set(
            CaptureRequest.SCALER_CROP_REGION,
            new Rect(xCenter-xDelta, yCenter-yDelta, xCenter+xDelta, yCenter+yDelta));
  }

  /**
   * Maps sensor pixels relative to the crop centre onto -1000..1000. With a 4000-wide crop, x = 0
   * becomes (0 - 2000) * 1000 / 2000 = -1000.
   */
  final Rect toCameraRect(Rect rect) {
    int cx = manager.device.cropRegion.width() / 2;
    int cy = manager.device.cropRegion.height() / 2;
    int l  = (rect.left - cx) * 1000/cx;
    int f = (rect.top - cy) * 1000/cy;
    int r  = (rect.right - cx) * 1000/cx;
    int b = (rect.bottom - cy) * 1000/cy;
    return new Rect(l, f, r, b);
  }

  /**
   * Ignores its argument; the AE target range comes only from setPreviewFpsRange.
   */
  @Override
  public final void setPreviewFrameRate(Integer frameRate)
  {
  }

  /**
   * The manager's burst and tonemap state is updated on every call, even when on is unchanged.
   * Enabling HDR succeeds only while isPictureSizeSupported holds (YUV picture size, no raw
   * capture). Any change, including a refused enable, sets restartRequired.
   */
  public final void setHdr(boolean on, float percentage, float brightness_gain, int left_offset, int min_step, int max_step) {
    Log.i("Camera2impl", "setHdr:" + on);
    hdrPercentage = percentage;
    hdrBrightnessGain = brightness_gain;
    manager.burstCount = left_offset;
    manager.minBurst = min_step;
    manager.burstSize = max_step;
    manager.setTonemapCurve();
    manager.setHDRState();
    if (hdrEnabled != on) {
      if (on && isPictureSizeSupported())
        hdrEnabled = on;
      else {
        hdrEnabled = false;
      }
      restartRequired = true;
    }


  }
  @Override
  public final CameraSize getPictureSize()
  {
    return new CameraSize(pictureWidth, pictureHeight);
  }

  @Override
  public final CameraSize getPreferredVideoSize() {
    // Returns the first stream-map entry that equals 1920x1080, 1280x720 or 720x480, so the map's
    // order decides between them, not the order of the checks. With none present it returns the
    // first YUV size.
    StreamConfigurationMap map = 
      manager.cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
    Size[] sizes = map.getOutputSizes(ImageFormat.YUV_420_888);
    for (Size item : sizes) {
        if (item.getHeight() == 1080 && item.getWidth() == 1920) {
          return new CameraSize(item.getWidth(), item.getHeight());
        }
        if (item.getHeight() == 720 && item.getWidth() == 1280) {
          return new CameraSize(item.getWidth(), item.getHeight());
        }
        if (item.getHeight() == 480 && item.getWidth() == 720) {
          return new CameraSize(item.getWidth(), item.getHeight());
        }
    }
    return new CameraSize(sizes[0].getWidth(), sizes[0].getHeight());
  }

  @Override
  public final boolean isRawSupported() {
    // Scans the capability list for RAW; isManualSensorSupported does the same for MANUAL_SENSOR.
    int[] list = manager.cameraCharacteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
    for (int capability : list) {
       if (capability == CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_RAW) {
         return true;
       }
    }
    return false;
  }

  @Override
  public final CameraSize getPreviewSize() {
    return new CameraSize(previewWidth, previewHeight);
  }
  
  public final boolean isManualSensorSupported()
  {
    int[] list = manager.cameraCharacteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
    for (int capability : list) {
       if (capability == CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR) {
         return true;
       }
    }
    return false;
  }
  
  /**
   * Either field being numeric switches the whole request to manual exposure; the other one then
   * uses its default (ISO 100 or 33 ms).
   */
  public final boolean isManualExposure() {
    return !"auto".equals(iso) || !"auto".equals(shutter);
  }

  @Override
  public final String flatten() {
    String str = "";
    for (CameraCharacteristics.Key key : manager.cameraCharacteristics.getKeys()) {
      Object obj = manager.cameraCharacteristics.get(key);
      String str2;
      if (obj instanceof StreamConfigurationMap) {
        StreamConfigurationMap map = (StreamConfigurationMap) obj;
        str2 = "";
        for (int fmt : map.getOutputFormats()) {
          str2 += fmt + ":" + Arrays.toString(map.getOutputSizes(fmt));
        }
        str2 += "hs:" + Arrays.toString(map.getHighSpeedVideoSizes());
        str2 += "hfps:" + Arrays.toString(map.getHighSpeedVideoFpsRanges());
      } else {
        str2 = formatValue(obj);
      }
      str = str + key.getName() + "=" + str2 + ";";
    }
    return str;
  }


  /**
   * Scales to the Camera.Parameters convention of fps x 1000, so 120 becomes 120000; values
   * already 1000 or higher are kept as they are.
   */
  public final List getSupportedHighSpeedVideoFpsRanges() {
    Range<Integer>[] ranges = manager.cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).getHighSpeedVideoFpsRanges();
    ArrayList<int[]> list = new ArrayList(ranges.length);
    for (Range<Integer> range : ranges) {
      int lower = range.getLower();
      int upper = range.getUpper();
      if (lower < 1000) lower *= 1000;
      if (upper < 1000) upper *= 1000;
      list.add(new int[]{lower, upper});
    }
    return list;
  }


  @Override
  public final String get(String text) {
    String result = null;
    switch (text) {
      case "auto-exposure-lock-supported":
        // The lock-availability keys need API 23, so older releases are reported as supporting the
        // lock without a check.
        if (Build.VERSION.SDK_INT < 23) result = "true";
        else if (manager.cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE))
          result = "true";
        else result = "false";
        break;
      case "auto-whitebalance-lock-supported":
        if (Build.VERSION.SDK_INT < 23) result = "true";
        else if (manager.cameraCharacteristics.get(CameraCharacteristics.CONTROL_AWB_LOCK_AVAILABLE))
          result = "true";
        else result = "false";
        break;
      case "video-size":
        return videoSize;
      case "video-snapshot-supported":
        return "true";
      case "lowlight-images":
        return "" + manager.numBuffers;
      case "iso-pct":
        if (manager.device == null) return "0";
        float minIso = isoRangeMin;
        float maxIso = isoRangeMax;
        // ISO is placed on a log scale of 0..100 across the range. With 100..3200 the step is
        // ln(32) / 100, about 0.0347, so device ISO 800 gives ln(8) / 0.0347 = 60. The "+ 0.5"
        // rounds to the nearest integer.
        float stepIso = (float)Math.log(maxIso/minIso) / 100.0f;
        // Round before convert to int
        float iso_pct = (float)(Math.log(manager.device.iso/minIso)/stepIso);
        if (manager.DEBUG) Log.i("Camera2impl", "iso-pct=" + iso_pct);
        return "" + (int)(iso_pct + 0.5);
      case "iso-value":
        return "" + manager.device.iso;
      case "shutter-pct":
        if (manager.device == null) return "0";
        float minShutter = shutterRangeMin;
        float maxShutter = shutterRangeMax;
        float stepShutter = (float)Math.log(maxShutter/minShutter) / 100.0f;
        // Exposure time is turned into a speed (1e9 / ns) and then placed on the log scale. With a
        // range of 1..10000 per second, 4,000,000 ns gives 250 and ln(250) / (ln(10000) / 100),
        // about 60.
        float shutter_pct = (float)(Math.log((manager.device.exposureTime != 0 ? 1000000000L/manager.device.exposureTime : 0.0f)/minShutter)/stepShutter);
        if (manager.DEBUG) Log.i("Camera2impl", "shutter-pct=" + shutter_pct);
        return "" + (int)(shutter_pct + 0.5);
      case "shutter-value":
        if (manager.device.exposureTime == 0) return "0";
        // For example, 4,000,000 ns gives 250, meaning 1/250 s.
        return "" + (int)(1000000000/manager.device.exposureTime);
      case "focus":
        return Float.toString(focusDistance);
      case "sharpness":
        return Integer.toString(edgeMode);
      case "sharpness-values":
        int[] edgeModes = manager.cameraCharacteristics.get(CameraCharacteristics.EDGE_AVAILABLE_EDGE_MODES);
        // A list is returned only when more than one mode exists; a single mode or a missing key
        // gives null, meaning nothing to choose. "denoise-values" works the same way.
        if ((edgeModes != null) && (edgeModes.length > 1)) {
          String denoiseValues = "";
          for (int i = 0; i < edgeModes.length; i++) {
            denoiseValues += edgeModes[i];
            if (i < edgeModes.length - 1) denoiseValues += ",";
          }
          return denoiseValues;
        }
        return null;
      case "iso-values":
        Range<Integer> isoRange = manager.cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
        if (isoRange != null) {
          int minRange = isoRange.getLower();
          int maxRange = isoRange.getUpper();
          if (manager.DEBUG) Log.i("Camera2impl", "IsoRange=:" + minRange + "-" + maxRange);
          // Reading this key is what fills isoRangeMin and isoRangeMax for the iso-pct
          // conversions. The listed middle steps are fixed and are not filtered against the range.
          isoRangeMax = maxRange;
          isoRangeMin = minRange;
          String isoValues = "auto," + minRange;
          return isoValues + ",150,200,400,800,1200,1600,2400,4800,6400,8000," + maxRange;
        }
        return "auto";
      case "iso":
        return iso;
      case "denoise":
        // Mirrors set("denoise"): 1 is "denoise-on", 0 is "denoise-off", and any other mode is
        // sent back as its number.
        if (noiseReductionMode == 1) return "denoise-on";
        if (noiseReductionMode == 0) return "denoise-off";
        return Integer.toString(noiseReductionMode);
      case "denoise-values":
        int[] denoiseModes = manager.cameraCharacteristics.get(CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES);
        if ((denoiseModes != null) && (denoiseModes.length > 1)) {
          String denoiseValues = "";
          for (int i = 0; i < denoiseModes.length; i++) {
            // OFF and FAST get the names that set("denoise") accepts; other modes are listed as
            // numbers, which set("denoise") parses back.
            if (denoiseModes[i] == CaptureRequest.NOISE_REDUCTION_MODE_OFF)
              denoiseValues += "denoise-off";
            else if (denoiseModes[i] == CaptureRequest.NOISE_REDUCTION_MODE_FAST)
              denoiseValues += "denoise-on";
            else denoiseValues += denoiseModes[i];
            if (i < denoiseModes.length - 1) denoiseValues += ",";
          }
          return denoiseValues;
        }
        else return null;
      case "shutter":
        return shutter;
      case "shutter-values":
        Range<Long> shutterRange = manager.cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
        if (shutterRange != null) {
          // Exposure limits in ns become speeds in 1/seconds; the shortest time gives the highest
          // speed, so lower and upper swap roles. The returned list is fixed and does not depend
          // on the range.
          float maxRange = 1E09f / shutterRange.getLower();
          float minRange = 1E09f / shutterRange.getUpper();
          shutterRangeMin = minRange;
          shutterRangeMax = maxRange;
          if (manager.DEBUG) Log.i("Camera2impl", "ShutterRange=:" + maxRange + "-" + minRange);
          return "auto,1.2,1.5,2,3,4,5,6,8,15,30,60,100,150,250,500,750,1000,1500,2000," +
            "3000,4000,5000,6000,8000,10000,20000,30000,75580";
        }
        return "auto";
      case "ois-values":
        // Get the optical stabilization modes supported.
        int[] oisCtrls = manager.cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION);
        if (oisCtrls == null) return "";  
        result = "";
        for (int i : oisCtrls) {
          result += i;
          if (i < oisCtrls.length - 1) result += ",";
        }
        break;
      case "rawwidth":
        // rawSize is filled only by getSupportedVideoSizes, so these keys need that call first.
        return "" + rawSize.getWidth();
      case "rawheight":
        return "" + rawSize.getHeight();
      case "saturation-min":
        // saturationSupported is set only by getSupportedWhiteBalance, so these three keys return
        // null until it has run.
        if (!saturationSupported) return null;
        return "-5";
      case "saturation-max":
        if (!saturationSupported) return null;
        return "5";
      case "saturation":
        if (!saturationSupported) return null;
        return Integer.toString(saturation);
    }
    return result;
  }

  @Override
  public final String getColorEffect() {
    return colorEffect;
  }
  
  @Override
  public final float getExposureCompensationStep() {
    // The emulated flag is set only by getMaxExposureCompensation; call that before this method
    // and getMinExposureCompensation.
    if (emulatedExposureCompensation) return 0.5f;
    Rational step = manager.cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
    return step.floatValue();
  }

  @Override
  public final String getFlashMode() {
    return flashMode;
  }

  @Override
  public final String getFocusMode() {
    return focusMode;
  }

  @Override
  public final float getHorizontalViewAngle() {
    return 100.0F;
  }

  @Override
  public final int getMaxExposureCompensation() {
    
    Range<Integer> rangeEV = manager.cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
    int maxEV = rangeEV.getUpper();
    // An upper bound of 0 means the device has no compensation, so a -5..5 range with 0.5 steps is
    // reported instead.
    if (maxEV == 0) {
      emulatedExposureCompensation = true;
      maxEV = 5;
    }
    return maxEV;
  }


  @Override
  public final int getMaxNumDetectedFaces() {
    return manager.cameraCharacteristics.get(CameraCharacteristics.STATISTICS_INFO_MAX_FACE_COUNT);
  }

  @Override
  public final int getMaxNumFocusAreas() {
    // Also stores the count that applyCaptureSettings checks before sending AF regions; until this
    // is called the constructor's value of 1 is used.
    maxAfRegions = manager.cameraCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
    return maxAfRegions;
  }

  @Override
  public final int getMaxNumMeteringAreas() {
    // Caches both the AWB and the AE region counts used by applyCaptureSettings; until this is
    // called they stay at the constructor's 0 and 1.
    maxAwbRegions = manager.cameraCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AWB);
    maxAeRegions = manager.cameraCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
    return maxAeRegions;
  }

  @Override
  public final int getMaxZoom() {
    // This gives the highest zoom index, matching getZoomRatios. A maximum digital zoom of 4.0
    // gives 4 * 20 * 2 - 20 = 140, and ratios 100..800 in steps of 5 have 141 entries, indices
    // 0..140. The float maximum is truncated to an int first.
    return manager.cameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM).intValue() * 20 * zoomMultiplier - 20;
  }

  @Override
  public final int getMinExposureCompensation() {
    if (emulatedExposureCompensation) return -5;
    Range<Integer> rangeEV = manager.cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
    return rangeEV.getLower();
  }

  @Override
  public final int getPreviewFormat() {
    return 1;
  }

  @Override
  public final String getSceneMode() {
    return sceneMode;
  }

  @Override
  public final List getSupportedAntibanding() {
    int[] modes = manager.cameraCharacteristics.get(
      CameraCharacteristics.CONTROL_AE_AVAILABLE_ANTIBANDING_MODES);
    // Names follow Camera.Parameters; "auto" is inserted at the front whatever the reported order.
    List<String> list = new ArrayList(modes.length);
    for (int mode : modes) {
      switch (mode) {
        case CameraCharacteristics.CONTROL_AE_ANTIBANDING_MODE_50HZ:
          list.add("50hz");
          break;
        case CameraCharacteristics.CONTROL_AE_ANTIBANDING_MODE_60HZ:
          list.add("60hz");
          break;
        case CameraCharacteristics.CONTROL_AE_ANTIBANDING_MODE_AUTO:
          list.add(0, "auto");
          break;
        case CameraCharacteristics.CONTROL_AE_ANTIBANDING_MODE_OFF:
          list.add("off");
          break;
      }
    }
    return list;
  }

  @Override
  public final List getSupportedColorEffects() {
    int[] modes =
      manager.cameraCharacteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_EFFECTS);
    List list = new ArrayList(modes.length);
    for (int mode : modes) {
      // Reported ids beyond the known names are dropped; the rest index colorEffects directly.
      if (mode < colorEffects.length)
        list.add(colorEffects[mode]);
    }
    return list;
  }

  @Override
  public final List getSupportedFlashModes() {
    List<String> list;
    Boolean flash = manager.cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
    // Without a flash unit only "off" is offered. Otherwise each AE flash mode maps to its name,
    // and "torch" is always added because it only needs FLASH_MODE.
    if (!flash.booleanValue()) {
      list = new ArrayList(1);
      list.add("off");
    } else {
      int[] modes = manager.cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
      list = new ArrayList(4);
      for (int mode : modes) {
        switch (mode) {
          case CameraCharacteristics.CONTROL_AE_MODE_ON:
            list.add(Camera.Parameters.FLASH_MODE_OFF);
            break;
          case CameraCharacteristics.CONTROL_AE_MODE_ON_ALWAYS_FLASH:
            list.add(Camera.Parameters.FLASH_MODE_ON);
            break;
          case CameraCharacteristics.CONTROL_AE_MODE_ON_AUTO_FLASH:
            list.add(Camera.Parameters.FLASH_MODE_AUTO);
            break;
          case CameraCharacteristics.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE:
            list.add(Camera.Parameters.FLASH_MODE_RED_EYE);
            break;
        }
      }
      list.add(Camera.Parameters.FLASH_MODE_TORCH);
    }
    return list;
  }

  @Override
  public final List getSupportedFocusModes() {
    int[] modes = manager.cameraCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
    ArrayList list = new ArrayList(modes.length);
    for (int mode : modes) {
      switch (mode) {
        // "fixed" is offered alongside "auto" because setFocusMode maps it to AF AUTO as well.
        case CameraCharacteristics.CONTROL_AF_MODE_AUTO:
          list.add(Camera.Parameters.FOCUS_MODE_AUTO);
          list.add("fixed");
          break;
        case CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_VIDEO:
          list.add(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
          break;
        case CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE:
          list.add(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
          break;
        case CameraCharacteristics.CONTROL_AF_MODE_EDOF:
          list.add(Camera.Parameters.FOCUS_MODE_EDOF);
          break;
        case CameraCharacteristics.CONTROL_AF_MODE_MACRO:
          list.add(Camera.Parameters.FOCUS_MODE_MACRO);
          break;
        case CameraCharacteristics.CONTROL_AF_MODE_OFF:
          Float minFocusDistance = manager.cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
          // A minimum focus distance of 0 means the lens cannot be focused manually, so only
          // "infinity" is offered then.
          if (minFocusDistance != null && minFocusDistance > 0) list.add("manual");
          list.add(Camera.Parameters.FOCUS_MODE_INFINITY);
          break;
      }
    }
    return list;
  }

  @Override
  public final List getSupportedPictureSizes() {
    CameraCharacteristics cameraInfo = manager.cameraCharacteristics;
    StreamConfigurationMap map = cameraInfo.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
    List<CameraSize> list = new ArrayList(20);
    android.util.Size[] sizes;
    // Picture sizes are JPEG sizes normally, high-resolution ones first on API 23+, and YUV sizes
    // while the manager is in processing mode; the constructor picks the largest by area either
    // way.
    if (!manager.processing) {
      sizes = map.getOutputSizes(ImageFormat.JPEG);
      // Android 6.0 and later also report high-resolution JPEG sizes separately.
      if (android.os.Build.VERSION.SDK_INT >= 23) {
        android.util.Size[] highsizes = map.getHighResolutionOutputSizes(ImageFormat.JPEG);
        if (highsizes != null) {
          for (android.util.Size size2 : highsizes) {
            list.add(new CameraSize(size2.getWidth(), size2.getHeight()));
          }
        }
      }
    }
    else sizes = map.getOutputSizes(ImageFormat.YUV_420_888);
    for (android.util.Size size : sizes) {
        list.add(new CameraSize(size.getWidth(), size.getHeight()));
    }
    return list;
  }

  @Override
  public final List getSupportedPreviewFpsRange() {
     Range[] ranges = manager.cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
     ArrayList<int[]> list = new ArrayList(ranges.length);
     for (Range range : ranges) {
      int lower = (Integer) range.getLower();
      int upper = (Integer) range.getUpper();
      // Values are multiplied by 1000 to the Camera.Parameters convention, and setPreviewFpsRange
      // divides them back: 15000..30000 sets 15..30 fps.
      if (lower < 1000) lower *= 1000;
      if (upper < 1000) upper *= 1000;
      list.add(new int[]{lower, upper});
    }
    return list;
  }

  @Override
  public final List getSupportedPreviewFrameRates() {
    Integer[] iarr = { Integer.valueOf(30) };
    return Arrays.asList(iarr);
  }

  @Override
  public final List getSupportedPreviewSizes() {
    StreamConfigurationMap map = 
      manager.cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
    Size[] sizes = map.getOutputSizes(ImageFormat.YUV_420_888);
    List<CameraSize> list = new ArrayList();
    for (Size size : sizes) {
        list.add(new CameraSize(size.getWidth(), size.getHeight()));
    }
    return list;
  }

  @Override
  public final List getSupportedSceneModes() {
    int[] sceneModeList = manager.cameraCharacteristics
            .get(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES);
    ArrayList list = new ArrayList(sceneModeList.length);
    // "auto" is always first, since applyCaptureSettings treats index 0 as plain auto control.
    list.add(Camera.Parameters.SCENE_MODE_AUTO);
    for (int mode : sceneModeList) {
      if (mode < sceneModes.length) {
        list.add(sceneModes[mode]);}
    }
    return list;
  }

  @Override
  public final List getSupportedVideoSizes() {
    StreamConfigurationMap map = manager.cameraCharacteristics.get(
      CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
    // Besides listing YUV sizes, this records the first RAW size and its minimum frame duration,
    // and sets manager.highSpeedVideoSupported (true only on API 23+ with high-speed sizes).
    android.util.Size[] rawSizes = map.getOutputSizes(ImageFormat.RAW_SENSOR);
    if ((rawSizes != null) && (rawSizes.length > 0)) {
      rawSize = rawSizes[0];
      minFrameDuration = map.getOutputMinFrameDuration(ImageFormat.RAW_SENSOR, rawSize);
    }

    manager.highSpeedVideoSupported = false;
    android.util.Size[] hsList = map.getHighSpeedVideoSizes();
    if ((hsList.length != 0) && (Build.VERSION.SDK_INT >= 23)) {
      manager.highSpeedVideoSupported = true;
    }
    android.util.Size[] sizes = map.getOutputSizes(ImageFormat.YUV_420_888);
    List<CameraSize> list = new ArrayList<CameraSize>();
    for (android.util.Size size : sizes) {
        list.add(new CameraSize(size.getWidth(), size.getHeight()));
    }
    return list;
  }

  @Override
  public final List getSupportedWhiteBalance() {
    int[] wb = manager.cameraCharacteristics.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES);
    List<String> list = new ArrayList(wb.length);
    for (int element : wb) {
        if (element < whiteBalanceModes.length)
            list.add(whiteBalanceModes[element]);
        // saturationSupported becomes true only when the device lists AWB OFF (0) and
        // Build.PRODUCT is one of two specific values; the saturation keys of get depend on it.
        if (element == 0) if ((Build.PRODUCT.equals("hammerhead")) || 
                (Build.PRODUCT.equals("bullhead"))) saturationSupported = true;
    }
    return list;
  }

  @Override
  public final float getVerticalViewAngle() {
    return 100.0F;
  }

  @Override
  public final String getWhiteBalance() {
    return whiteBalance;
  }

  @Override
  public final int getZoom() {
    return zoom;
  }

  @Override
  public final List getZoomRatios() {
    // Built once; with a maximum digital zoom of 4 it holds 100, 105, ... 800.
    if (zoomRatios == null) {
      zoomRatios = new ArrayList();
      int maxFactor = manager.cameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM).intValue();
      int maxValue = 100 * maxFactor * zoomMultiplier;
      for (int i = 100; i <= maxValue; i+= 5)
        zoomRatios.add(Integer.valueOf(i));
    }
    return zoomRatios;
  }

  @Override
  public final boolean isZoomSupported() {
    return true;
  }

  @Override
  public final void removeGpsData() {
    location = null;
  }

  @Override
  public final void set(String key, int value) {
    set(key, Integer.toString(value));
  }

  public final void setLowLight(boolean on) {
    Log.i("Camera2impl", "setLowLight:" + on);
    // Follows the same rules as setHdr: turning it on is refused unless isPictureSizeSupported
    // holds, and any change sets restartRequired.
    if (lowLight != on) {
      if (on && isPictureSizeSupported())
        lowLight = on;
      else {
        lowLight = false;
      }
      restartRequired = true;
    }
  }

  @Override
  public final void setRawCapture(boolean v)
  {
    // Turning raw capture on clears low light; isPictureSizeSupported also keeps low light from
    // turning on while rawCapture is set.
    if (v != rawCapture) {
      rawCapture = v;
      if (rawCapture && lowLight) lowLight = false;
      restartRequired = true;
    }
  }

  @Override
  public final void set(String text, String text2) {
    if (manager.DEBUG) Log.i("Camera2impl", "set " + text + "=" + text2);
    switch (text) {
      case "saturation":
        int value = Integer.parseInt(text2);
        // A changed value drops the cached colorTransform and sets delayCount to 4;
        // applyCaptureSettings then waits until delayCount is 2 with a new transform before
        // applying the matrix.
        if (value != saturation) {
          manager.colorTransform = null;
          manager.device.delayCount = 4;
          manager.device.startSmoothZoom();
          saturation = value;
        }
        break;
      case "lowlight-images":
        int numBuffers = Integer.parseInt(text2);
        if (manager.numBuffers != numBuffers) {
          // Ignored while HDR is on, so the buffer count HDR relies on stays put.
          if (hdrEnabled == false) {
            // Apply but need to restart preview.
            restartRequired = true;
            manager.numBuffers = numBuffers;
          }
        }
        break;
      case "ois-ctrl":
        oisMode = Integer.parseInt(text2);
        break;
      case "sharpness":
        edgeMode = Integer.parseInt(text2);
        break;
      case "shutter-pct":
        int shutterPct = Integer.parseInt(text2);
        float minShutter = shutterRangeMin;
        float maxShutter = shutterRangeMax;
        // Inverse of get("shutter-pct"). With a range of 1..10000, 60 gives exp(60 * 0.0921),
        // about 251, which is stored as a speed string and later turned into about 3,980,000 ns.
        float stepShutter = (float)Math.log(maxShutter/shutterRangeMin) / 100.0f;
        float exp = (float)(Math.exp(shutterPct * stepShutter) * minShutter);
        Log.i("Camera2impl", "Set Shutter:" + shutterPct + "," + exp);
        shutter = Float.toString(exp);
        break;
      case "focus-pct":
        int k = Integer.parseInt(text2);
        Float minFocusDistance = manager.cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        float maxF = (minFocusDistance != null) ? minFocusDistance : 0.0f;
        // The minimum focus distance is in diopters, so 0% is infinity and 100% is the closest
        // focus; 50 with 10.0 gives 5.0. A missing key yields 0 for every percentage.
        focusDistance = (float)k * maxF/100;
        break;
      case "video-size":
        videoSize = text2;
        // Expects "WIDTHxHEIGHT"; a missing "x" or a non-number throws.
        String[] sizes = videoSize.split("x");
        videoWidth = Integer.parseInt(sizes[0]);
        videoHeight = Integer.parseInt(sizes[1]);
        break;
      case "denoise":
        if ("denoise-on".equals(text2))
          noiseReductionMode = 1;
        else if ("denoise-off".equals(text2))
          noiseReductionMode = 0;
        else noiseReductionMode = Integer.parseInt(text2);
        break;
      case "shutter":
        shutter = text2;
        break;
      case "iso-pct":
        int kIso = Integer.parseInt(text2);
        float maxIso = isoRangeMax;
        float minIso = isoRangeMin;
        float stepIso = (float)Math.log(maxIso/minIso) / 100.0f;
        // Inverse of get("iso-pct"). With 100..3200, 60 gives exp(60 * 0.0347), about 800, and the
        // cast truncates, so float error can land one below.
        float val = (float)(Math.exp(kIso * stepIso) * minIso);
        if (manager.DEBUG) Log.i("Camera2impl", "Set Iso:" + kIso + "," + val);
        iso = Integer.toString((int)val);
        break;
      case "iso":
        iso = text2;
        break;
    }
  }

  @Override
  public final void setAntibanding(String v) {
    // Values are the camera2 antibanding constants: OFF 0, 50HZ 1, 60HZ 2, AUTO 3. Unknown names
    // leave the mode unchanged.
    if (Camera.Parameters.ANTIBANDING_OFF.equals(v)) antibandingMode = 0;
    if (Camera.Parameters.ANTIBANDING_60HZ.equals(v)) antibandingMode = 2;
    if (Camera.Parameters.ANTIBANDING_50HZ.equals(v)) antibandingMode = 1;
    if (Camera.Parameters.ANTIBANDING_AUTO.equals(v)) antibandingMode = 3;
  }

  @Override
  public final void setAutoExposureLock(boolean v) {
    aeLock = v;
  }

  @Override
  public final void setAutoWhiteBalanceLock(boolean v) {
    awbLock = v;
  }

  @Override
  public final void setColorEffect(String value) {
    colorEffect = value;
    // An unknown name is stored in colorEffect but leaves effectMode at its previous value.
    for (int element = 0; element < colorEffects.length; element++) {
        if (value.equals(colorEffects[element])) {
          effectMode = element;
        }        
    }
  }

  @Override
  public final void setExposureCompensation(int value) {
    exposureCompensation = value;
  }

  @Override
  public final void setFlashMode(String v) {
    flashMode = v;
    // Any known name yields a non-null flashControlMode, so applyCaptureSettings always sends
    // FLASH_MODE after this call. Torch keeps AE on without flash and drives FLASH_MODE TORCH (2).
    // "on" uses AE ALWAYS_FLASH (3) with FLASH_MODE SINGLE (1).
    flashControlMode = 0;
    aeMode = null;
    switch (v) {
      case Camera.Parameters.FLASH_MODE_AUTO:
        aeMode = 2;
        break;
      case Camera.Parameters.FLASH_MODE_OFF:
        aeMode = 1;
        flashControlMode = 0;
        break;
      case Camera.Parameters.FLASH_MODE_ON:
        aeMode = 3;
        flashControlMode = 1;
        break;
      case Camera.Parameters.FLASH_MODE_RED_EYE:
        aeMode = 4;
        break;
      case Camera.Parameters.FLASH_MODE_TORCH:
        aeMode = 1;
        flashControlMode = 2;
        break;
    }
  }

  @Override
  public final void setFocusAreas(List rects) {
    // Silently ignored until the device and its crop region exist, because the mapping needs the
    // crop size. Anything other than exactly one area resets the region to zero metering.
    if (manager.device == null) return;
    if (manager.device.cropRegion == null) return;
    if (rects == null || rects.size() != 1) {
      afRegions[0] = Camera2ManagerImpl.zeroMetering;
      return;
    }
    focusArea = (Camera.Area) rects.get(0);
    afRegions[0] = toMeteringRectangle(focusArea);
  }

  @Override
  public final void setFocusMode(String v) {
    if (manager.DEBUG) Log.i("Camera2impl", "setFocusMode:" + v);
    focusMode = v;
    switch (v) {
      case Camera.Parameters.FOCUS_MODE_AUTO:
        afMode = CaptureRequest.CONTROL_AF_MODE_AUTO;
        break;
      case Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE:
        afMode = CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
        break;
      case Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO:
        afMode = CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO;
        break;
      case Camera.Parameters.FOCUS_MODE_EDOF:
        afMode = CaptureRequest.CONTROL_AF_MODE_EDOF;
        break;
      // "fixed" uses AF AUTO, as offered by getSupportedFocusModes.
      case Camera.Parameters.FOCUS_MODE_FIXED:
        afMode = CaptureRequest.CONTROL_AF_MODE_AUTO;
        break;
      case Camera.Parameters.FOCUS_MODE_INFINITY:
        afMode = CaptureRequest.CONTROL_AF_MODE_OFF;
        focusDistance = 0;
        break;
      case Camera.Parameters.FOCUS_MODE_MACRO:
        afMode = CaptureRequest.CONTROL_AF_MODE_MACRO;
        break;
      // Keeps the current focusDistance, which set("focus-pct") controls.
      case "manual":
        afMode = CaptureRequest.CONTROL_AF_MODE_OFF;
        break;
    }
  }

  /**
   * Ignored; these GPS setters keep no data, and location is only cleared by removeGpsData.
   */
  @Override
  public final void setGpsAltitude(double altitude) {
  }

  @Override
  public final void setGpsLatitude(double latitude) {
  }

  @Override
  public final void setGpsLongitude(double longitude) {
  }

  @Override
  public final void setGpsProcessingMethod(String processing) {
  }

  @Override
  public final void setGpsTimestamp(long timestamp) {
  }

  @Override
  public final void setJpegQuality(int v) {
    jpegQuality = v;
  }

  @Override
  public final void setMeteringAreas(List areas) {
    if (manager.device == null) return;
    if (manager.device.cropRegion == null) return;
    // Same rules as setFocusAreas: exactly one area is mapped, and any other count resets to zero
    // metering.
    if (areas == null || areas.size() != 1)
      aeRegions[0] = Camera2ManagerImpl.zeroMetering;
    else {
      meteringArea = (Camera.Area) areas.get(0);
      aeRegions[0] = toMeteringRectangle(meteringArea);
    }
  }

  @Override
  public final void setPictureSize(int width, int height) {
    // Logs the previous size. Only a real change sets restartRequired.
    if (manager.DEBUG) Log.i("Camera2impl", "setPictureSize:" + pictureWidth + "," + pictureHeight);
    if (pictureWidth == width && pictureHeight == height)
      return;
    pictureWidth = width;
    pictureHeight = height;
    restartRequired = true;
  }

  @Override
  public final void setPreviewFpsRange(int min, int max) {
    // Converts from fps x 1000 to plain fps by integer division, so 29970 becomes 29.
    previewFpsMin = min/1000;
    previewFpsMax = max/1000;
  }

  @Override
  public final void setPreviewSize(int width, int height) {
    if (manager.DEBUG) Log.i("Camera2impl", "setPreviewSize:" + width + "," + height);
    // Only a real change sets restartRequired.
    if (width == previewWidth && height == previewHeight) return;
    previewHeight = height;
    previewWidth = width;
    restartRequired = true;
  }

  @Override
  public final void setRotation(int v) {
    rotation = v;
  }

  @Override
  public final void setSceneMode(String v) {
    sceneMode = v;
    // The array index is the camera2 scene constant; an unknown name keeps the previous
    // controlSceneMode.
    for (int i = 0; i < sceneModes.length; i++) {
        if (v.equals(sceneModes[i])) {
          controlSceneMode = i;
          break;
        }
    }
  }

  @Override
  public final void setWhiteBalance(String v) {
    whiteBalance = v;
    // The array index is the camera2 AWB constant; an unknown name keeps the previous awbMode.
    for (int i = 0; i < whiteBalanceModes.length; i++) {
        if (whiteBalanceModes[i].equals(v)) {
          awbMode = i;
          break;
        }
    }
  }

  @Override
  public final void setZoom(int v) {
    // Takes an index into getZoomRatios, bounded by getMaxZoom; it is not a ratio.
    zoom = v;
  }

}
