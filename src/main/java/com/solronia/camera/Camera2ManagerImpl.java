/*
 * Manages one camera through the camera2 API and draws its preview frames with OpenGL ES.
 * openCamera resolves an index to a camera id, starts a handler thread the first time it runs,
 * opens the device through a Camera2Proxy, reads the camera's capabilities and waits for the
 * device to open. onFrameAvailable and stopPreview each post a message to the camera thread and
 * block on frameCondition until it is opened again. drawFrame renders the external texture chosen
 * by onFrameAvailable, using shader handles, buffers and matrices kept in shared fields. The
 * static helpers take the instance as a parameter and read or write those same fields.
 */
package com.solronia.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.ColorSpaceTransform;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.RggbChannelVector;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.util.Range;
import android.util.Rational;
import android.util.Size;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Arrays;

/**
 * Targets API level 21, the level at which camera2 became available.
 */
@TargetApi(21)
public class Camera2ManagerImpl implements CameraManager {

  static final MeteringRectangle zeroMetering = new MeteringRectangle(0,0,0,0,0);
  public static final Rect zeroRect = new Rect(0,0,0,0);
  /**
   * Built when the class loads; getInstance hands out this one object.
   */
  private static final Camera2ManagerImpl sInstance = new Camera2ManagerImpl();

  boolean supportsReprocessing;
  boolean supportsOis;
  private Integer hardwareLevel;
  Camera2Parameters parameters;
  Handler mainHandler;
  Handler mHandler;
  ConditionVariable frameCondition;
  RggbChannelVector whiteBalanceGains;
  ColorSpaceTransform colorTransform;

  public boolean previewing;

  private String[] cameraIdList;
  private int cameraIndex = 0;
  String cameraId;
  boolean captureEnabled;
  Camera2Proxy device;
  android.hardware.camera2.CameraManager cameraManager;
  SurfaceTexture previewTexture;
  FrameProcessor frameProcessor;
  AutoFocusCallback autoFocusCallback;
  int focusCancelsRunning;
  boolean highSpeedVideoSupported;
  int lowLightLevel;

  /**
   * Read under lock by onFrameAvailable and stopPreview, which do nothing while it is false;
   * resumeRunning sets it back to true.
   */
  boolean running = true;
  boolean processing = false;

  int frameCount = 0;
  int numBuffers = 3;
  int previewState = 0;

  android.hardware.camera2.CameraCharacteristics cameraCharacteristics;
  final Object lock = new Object();

  int burstCount = 10;
  int minBurst = 32;
  int burstSize = 20;
  int defaultIso = 32;
  int defaultQuality = 80;

  /**
   * Started only once, by the first openCamera call while mHandler is null, because starting a
   * HandlerThread a second time throws IllegalThreadStateException.
   */
  HandlerThread cameraThread = new HandlerThread("CameraHolder");

  /**
   * Message codes sent to mHandler: onFrameAvailable sends MSG_FRAME and stopPreview sends
   * MSG_CLOSE.
   */
  private final int MSG_OPEN = 1;
  private final int MSG_CLOSE = 2;
  private final int MSG_RELEASE = 3;
  private final int MSG_FRAME = 4;
  /**
   * When false, checkGlError and checkEglError do nothing, and drawFrame and openCamera skip their
   * extra logging.
   */
  boolean DEBUG = false;

  public Camera2ManagerImpl() {
    // A new ConditionVariable starts closed, so block waits until something opens it.
    frameCondition = new ConditionVariable();
  }

  /**
   * Logs every key of a capture request with its value.
   */
  static void logRequest(CaptureRequest request) {
    // Each key's value is turned into text. Arrays go through Arrays.toString, because their own
    // toString prints only a type and a hash.
    for (CaptureRequest.Key<?> key : request.getKeys()) {
      Object o = request.get(key);
      String s;
      if (o instanceof StreamConfigurationMap) {
        StreamConfigurationMap map = (StreamConfigurationMap) o;
        int[] outputFormats = map.getOutputFormats();
        String formats = "";
        for (int format : outputFormats) {
          // Each format is followed by its sizes with no separator, so two formats read as
          // "35:[...]256:[...]".
          formats = formats + format + ":" + Arrays.toString(map.getOutputSizes(format));
        }
        String highSpeed = formats + "hs:" + Arrays.toString(map.getHighSpeedVideoSizes());
        s = highSpeed + "hfps:" + Arrays.toString(map.getHighSpeedVideoFpsRanges());
      } else {
        // The first matching array type wins. Any other value, including object arrays of other
        // types, falls through to its own toString.
        s = o == null ? "null"
            : o instanceof int[] ? Arrays.toString((int[]) o)
            : o instanceof float[] ? Arrays.toString((float[]) o)
            : o instanceof Range[] ? Arrays.toString((Range[]) o)
            : o instanceof boolean[] ? Arrays.toString((boolean[]) o)
            : o instanceof Pair[] ? Arrays.toString((Pair[]) o)
            : o instanceof Rational[] ? Arrays.toString((Rational[]) o)
            : o instanceof Point[] ? Arrays.toString((Point[]) o)
            : o instanceof MeteringRectangle[] ? Arrays.toString((MeteringRectangle[]) o)
            : o.toString();
      }
      Log.i("Camera2impl", key.getName() + "=" + s);
    }
  }

  /**
   * Draws the external texture into a surface of the given size, fitted to the intermediate buffer.
   */
  static void drawFrame(Camera2ManagerImpl impl, SurfaceTexture texture, int width, int height) {
    // Works only on the thread whose EGL context owns program, textureId and the buffers, and it
    // needs parameters to be non-null.
    impl.checkGlError("onDrawFrame start");
    texture.getTransformMatrix(impl.texMatrix);
    android.opengl.Matrix.setIdentityM(impl.mvpMatrix, 0);
    float intermediateWidth = impl.parameters.previewWidth;
    float intermediateHeight = impl.parameters.previewHeight;
    // A zero-sized intermediate rect would make the fit and the scale divisions meaningless, so
    // the draw fails early.
    if (intermediateWidth <= 0.0f || intermediateHeight <= 0.0f) {
      throw new IllegalStateException("Illegal intermediate texture with dimension of 0");
    }
    // The left and top of intermediateRect keep their initial 0; only the far corner follows the
    // preview size.
    impl.intermediateRect.right = intermediateWidth;
    impl.intermediateRect.bottom = intermediateHeight;
    impl.surfaceRect.right = width;
    impl.surfaceRect.bottom = height;
    // mapRect moved surfaceRect on the previous call, so its origin is reset before it is reused.
    impl.surfaceRect.left = 0.0f;
    impl.surfaceRect.top = 0.0f;
    // The surface is fitted uniformly and centered inside the intermediate buffer. For example, a
    // 1000x1000 surface and a 2000x1000 buffer give a fit scale of min(2,1)=1, so surfaceRect
    // spans x 500..1500. That makes scaleX 2000/1000=2 and scaleY 1000/1000=1.
    impl.fitMatrix.setRectToRect(impl.surfaceRect, impl.intermediateRect, Matrix.ScaleToFit.CENTER);
    impl.fitMatrix.mapRect(impl.surfaceRect);
    float scaleX = impl.intermediateRect.width() / impl.surfaceRect.width();
    float scaleY = impl.intermediateRect.height() / impl.surfaceRect.height();
    // The quad is rotated by 90 degrees, so the scale factors swap axes
    android.opengl.Matrix.rotateM(impl.mvpMatrix, 0, 90.0f, 0.0f, 0.0f, 1.0f);
    android.opengl.Matrix.scaleM(impl.mvpMatrix, 0, scaleY, scaleX, 1.0f);
    if (impl.DEBUG) {
      Log.d("Camera2impl",
          "Scaling factors (S_x = " + scaleX + ",S_y = " + scaleY + ") used for " + width + "x" + height
          + " surface, intermediate buffer size is " + intermediateWidth + "x" + intermediateHeight);
    }
    // The quad covers the whole surface; the scale in mvpMatrix, not the viewport, does the
    // fitting.
    GLES20.glViewport(0, 0, width, height);
    GLES20.glUseProgram(impl.program);
    impl.checkGlError("glUseProgram");
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, impl.textureId);
    ((Buffer) impl.vertexBuffer).position(0);
    GLES20.glVertexAttribPointer(impl.positionHandle, 3, GLES20.GL_FLOAT, false, 20, impl.vertexBuffer);
    impl.checkGlError("glVertexAttribPointer maPosition");
    GLES20.glEnableVertexAttribArray(impl.positionHandle);
    impl.checkGlError("glEnableVertexAttribArray maPositionHandle");
    ((Buffer) impl.vertexBuffer).position(3);
    GLES20.glVertexAttribPointer(impl.textureCoordHandle, 2, GLES20.GL_FLOAT, false, 20, impl.vertexBuffer);
    impl.checkGlError("glVertexAttribPointer maTextureHandle");
    GLES20.glEnableVertexAttribArray(impl.textureCoordHandle);
    impl.checkGlError("glEnableVertexAttribArray maTextureHandle");
    GLES20.glUniformMatrix4fv(impl.mvpMatrixHandle, 1, false, impl.mvpMatrix, 0);
    // texMatrix holds the SurfaceTexture transform fetched at the start of this call.
    GLES20.glUniformMatrix4fv(impl.texMatrixHandle, 1, false, impl.texMatrix, 0);
    // Four vertices in a strip form the two triangles of the full-screen quad in quadVertices.
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    impl.checkGlError("glDrawArrays");
  }

  /**
   * No capture setting reads a tonemap curve or an HDR state: setHdr's values reach the requests
   * through restartRequired and the merge through burstCount, minBurst and burstSize.
   */
  void setTonemapCurve() {
  }

  void setHDRState() {
  }

  public static CameraManager getInstance() {
    return sInstance;
  }

  /**
   * Each of these helpers sets a field and returns the same value. resetDefaultIso restores 32 and
   * resetDefaultQuality restores 80, which are the fields' initial values.
   */
  static int resetDefaultIso(Camera2ManagerImpl impl) {
    impl.defaultIso = 32;
    return 32;
  }

  static int resetDefaultQuality(Camera2ManagerImpl impl) {
    impl.defaultQuality = 80;
    return 80;
  }

  static boolean resumeRunning(Camera2ManagerImpl impl) {
    impl.running = true;
    return true;
  }

  static Camera2Proxy clearDevice(Camera2ManagerImpl impl) {
    impl.device = null;
    return null;
  }

  @Override
  public final CameraProxy openCamera(int cameraId) {
    // Only the first call creates the handlers; later calls reuse the thread and mHandler.
    if (mHandler == null) {
      mainHandler = new Handler(Looper.getMainLooper());

      cameraThread.start();
      mHandler = new CameraHandler(this, cameraThread.getLooper());
    }

    // The system service comes from CameraActivity.sInstance, so that activity must already exist.
    cameraManager = (android.hardware.camera2.CameraManager) CameraActivity.sInstance.getSystemService(Context.CAMERA_SERVICE);
    try {
      cameraIdList = cameraManager.getCameraIdList();
    } catch (CameraAccessException e) {
      e.printStackTrace();
      throw new RuntimeException(e);
    }
    // The argument is an index into the id list; an index past the end throws
    // ArrayIndexOutOfBoundsException.
    String id = cameraIdList[cameraId];

    // Parameters built for another camera hold its sizes; this camera builds its own.
    if (cameraIndex != cameraId) {
      parameters = null;
    }
    cameraIndex = cameraId;
    this.cameraId = id;
    // Each open gets a new proxy. Its state callback runs on the camera thread because mHandler is
    // passed to openCamera.
    device = new Camera2Proxy(this);
    try {
      cameraCharacteristics = cameraManager.getCameraCharacteristics(id);
      cameraManager.openCamera(id, device.deviceStateCallback, mHandler);
    } catch (CameraAccessException e) {
      // Each of the three failures is logged and rethrown as a RuntimeException that carries no
      // cause.
      Log.e("Camera2impl","CameraAccessException manager.openCamera failed: " + e.getMessage());
      e.printStackTrace();
      throw new RuntimeException();
    } catch (IllegalArgumentException e) {
      Log.e("Camera2impl","IllegalArgumentException manager.openCamera failed: " + e.getMessage());
      e.printStackTrace();
      throw new RuntimeException();
    } catch (SecurityException e) {
      Log.e("Camera2impl","SecurityException manager.openCamera failed: " + e.getMessage());
      e.printStackTrace();
      throw new RuntimeException();
    }

    hardwareLevel = cameraCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
    int[] caps = cameraCharacteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
    // Cleared before the scan so that a value from a previously opened camera does not carry over.
    supportsReprocessing = false;
    if (caps != null) {
      for (int cap : caps) {
        // supportsReprocessing is set only from the reprocessing capabilities, not from a
        // manual-sensor capability.
        if (cap == CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_PRIVATE_REPROCESSING
            || cap == CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_YUV_REPROCESSING) {
          supportsReprocessing = true;
        }
      }
    }
    if (DEBUG) {
      Log.i("Camera2impl","Level=" + hardwareLevel);
      if (caps != null) {
        for (int cap : caps) {
          Log.i("Camera2impl","Capabilities:" + cap);
        }
      }
      int []oiss = cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION);
      if (oiss != null) {
        for (int cap : oiss) {
          Log.i("Camera2impl","OIS:" + cap);
        }
      }
    }
    // Set whenever the stabilization mode list is non-empty, whatever modes the list holds.
    supportsOis = false;
    int []oiss = cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION);
    if (oiss != null && oiss.length > 0) supportsOis = true;
    // device.state is checked only after waitForOpen returns; any nonzero state makes openCamera
    // throw instead of returning the proxy.
    this.device.waitForOpen();
    if (this.parameters != null) {
      // Applies only when parameters survived, which happens when the same index is opened again.
      this.parameters.saturation = 0;
    }
    if (this.device.state != 0) {
      throw new RuntimeException();
    }
    return this.device;
  }

  /**
   * Check to see if an EGL error has been raised.
   */
  final void checkEglError(String msg) {
    if (DEBUG) {
      int error;
      if ((error = EGL14.eglGetError()) != EGL14.EGL_SUCCESS) {
        throw new RuntimeException(msg + ": EGL error: 0x" + Integer.toHexString(error));
      }
    }
  }

  final void checkGlError(String op) {
    if (DEBUG) {
      int error;
      if ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
        throw new IllegalStateException(op + ": GLES20 error: 0x" + Integer.toHexString(error));
      }
    }
  }

  EGLDisplay eglDisplay;
  EGLContext eglContext;
  EGLSurface eglSurface;

  SurfaceTexture frameTexture;

  /**
   * status is only logged; progress goes to the proxy's progress callback. The local copy makes
   * the null check and the call use the same reference.
   */
  public void YuvCallBack(int status, int progress){
    if(this.device!=null){
      Camera2Proxy device = this.device;
      Log.i("Camera2impl","YuvCallBack:"+status+","+progress);
      device.progressCallback.onProgress(progress);
    }
  }
  /**
   * Both this method and stopPreview are synchronized on the instance, so a frame handshake and a
   * stop handshake never overlap.
   */
  public final  synchronized void onFrameAvailable(SurfaceTexture tex, int texId) {
    synchronized (lock) {
      if (!running) return;
    }
    // Frames are dropped until an EGL context has been set.
    if (eglContext == null) {
      return;
    }
    if (DEBUG) {
      Log.i("Camera2impl","frameAvailable:" + eglContext + "," + EGL14.eglGetCurrentContext());
    }
    // Frames with a zero timestamp are skipped without drawing.
    long time = tex.getTimestamp();
    if(time==0){
      Log.w("Camera2impl","HEY: got SurfaceTexture with timestamp of zero");
      return;
    }

    // These fields pass the frame to the camera thread, so they must be set before MSG_FRAME is
    // sent.
    textureId = texId;
    frameTexture = tex;

    // Block until the camera thread has drawn the frame
    frameCondition.close();
    mHandler.sendEmptyMessage(MSG_FRAME);
    frameCondition.block();
  }

  float[] mvpMatrix = new float[16];
  /**
   * Holds quadVertices as x, y, z, u, v per vertex, and drawFrame reads it from positions 0 and 3.
   */
  FloatBuffer vertexBuffer;
  int program;
  int mvpMatrixHandle;
  int texMatrixHandle;
  int positionHandle;
  int textureCoordHandle;
  float[] texMatrix = new float[16];
  int textureId = 0;

  /**
   * Returns the new shader handle. On a compile failure it logs the info log, deletes the shader
   * and throws, so callers never receive a failed shader.
   */
  final int compileShader(int type, String source)
  {
    int shader = GLES20.glCreateShader(type);
    checkGlError("glCreateShader type=" + type);
    GLES20.glShaderSource(shader, source);
    GLES20.glCompileShader(shader);
    int[] compiled = new int[1];
    GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
    if (compiled[0] == 0) {
      Log.e("Camera2impl","Could not compile shader " + type + ":");
      Log.e("Camera2impl"," " + GLES20.glGetShaderInfoLog(shader));
      GLES20.glDeleteShader(shader);
      throw new IllegalStateException("Could not compile shader " + type);
    }
    return shader;
  }

  /**
   * Uses the same close, send and block handshake as onFrameAvailable, but with MSG_CLOSE;
   * previewing is cleared before the camera thread runs.
   */
  public final synchronized void stopPreview() {
    synchronized (lock) {
      if (!running) return;
    }

    previewing = false;
    frameCondition.close();
    mHandler.sendEmptyMessage(MSG_CLOSE);
    frameCondition.block();
  }

  /**
   * Reused on every drawFrame call, so no frame allocates these objects.
   */
  Matrix fitMatrix = new Matrix();
  RectF intermediateRect = new RectF(0,0,0,0);
  RectF surfaceRect = new RectF(0,0,0,0);

  // x, y, z, u, v per vertex of a full-screen triangle strip
  static final float[] quadVertices = {
      -1.0f, -1.0f, 0.0f, 0.0f, 0.0f,
      1.0f, -1.0f, 0.0f, 1.0f, 0.0f,
      -1.0f, 1.0f, 0.0f, 0.0f, 1.0f,
      1.0f, 1.0f, 0.0f, 1.0f, 1.0f,
  };

  /**
   * Thin forwarders to Camera2Native. The low-light and HDR calls also pass this instance, but the
   * buffer copy does not.
   */
  void nativeProcessLowlight(Bitmap bitmap, int w, int h, int strength) { Camera2Native.processLowlight(this, bitmap, w, h, strength); }
  void nativeProcessHdr(byte[] buffer, int w, int h, int strength, int bpp, int cfa, int burstCount, int defIso, int maxPixels) { Camera2Native.processHdr(this, buffer, w, h, strength, bpp, cfa, burstCount, defIso, maxPixels); }
  void nativeCopyBuffer(ByteBuffer[] buffer, int w, int h, int rowStride, int pixelStride, int yRowStride) { Camera2Native.copyBuffer(buffer, w, h, rowStride, pixelStride, yRowStride); }
}
