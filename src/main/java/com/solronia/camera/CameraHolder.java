/*
 * Singleton that chooses the camera API on every open and caches one open camera proxy with its id
 * and API. release either closes the proxy at once or, inside a window set by keep, posts a
 * delayed close on the main looper. An open for the same id and API during that window takes the
 * proxy back. setType forces a module switch onto android.hardware.Camera and drops any kept proxy
 * so the new choice applies. All state changes go through synchronized methods.
 */
package com.solronia.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

/**
 * Opens the camera through the API the settings choose and holds it: Camera2 when
 * pref_camera2_key is on (API 21+), the Samsung SDK when pref_seccam_key is on and the SDK is
 * there, else android.hardware.Camera. A module switch (TYPE_MODULE_SWITCH) uses
 * android.hardware.Camera until TYPE_MODULE_RESET. After release the camera stays open for the
 * time given to keep, so a quick reopen of the same camera is free.
 */
public final class CameraHolder {
    public static final int TYPE_MODULE_RESET = 0;
    public static final int TYPE_MODULE_SWITCH = 1;

    private static final String TAG = "CAM_CameraHolder";
    private static final int API_CAMERA1 = 0;
    private static final int API_SECCAM = 1;
    private static final int API_CAMERA2 = 2;

    /**
     * Created lazily by getInstance under the class lock.
     */
    private static CameraHolder sHolder;

    /**
     * The context the settings are read from; set by CameraUtil.openCamera.
     */
    static Context context;

    /**
     * Read at construction and read again on every open.
     */
    public int numberOfCameras;
    /**
     * True when the Samsung camera SDK is there.
     */
    public final boolean hasSecondaryCamera;
    public boolean lowLightDisabled;

    private int type = TYPE_MODULE_RESET;
    private CameraManager.CameraProxy proxy;
    /**
     * Id and API of the held proxy, -1 when none is held; open compares both before it reuses the
     * proxy.
     */
    private int proxyId = -1;
    private int proxyApi = -1;
    /**
     * True while delayedRelease is scheduled and the proxy is only being kept.
     */
    private boolean releasePending;
    /**
     * Uptime in milliseconds before which release only schedules the close.
     */
    private long keepBeforeTime;
    /**
     * A main-looper handler, so the delayed close runs on the main thread; release is
     * synchronized, so it still excludes open.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable delayedRelease = new Runnable() {
        @Override
        public void run() {
            release();
        }
    };

    private CameraHolder() {
        numberOfCameras = Camera.getNumberOfCameras();
        hasSecondaryCamera = hasSecCameraSdk();
    }

    public static synchronized CameraHolder getInstance() {
        if (sHolder == null) {
            sHolder = new CameraHolder();
        }
        return sHolder;
    }

    private static boolean hasSecCameraSdk() {
        try {
            Class.forName("com.sec.android.seccamera.SecCamera");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        } catch (LinkageError e) {
            return false;
        }
    }

    private static boolean isOn(String key) {
        // Falls back to the running CameraActivity. With neither available, every setting reads
        // off, and a key never written also reads off.
        Context c = context != null ? context : CameraActivity.sInstance;
        return c != null && "on".equals(ModuleSettings.getSharedPreferences(c).getString(key, "off"));
    }

    private int chosenApi() {
        // Order decides the API: a module switch wins, then Camera2 on API 21 and above, then
        // SecCamera when the SDK exists. For example, both prefs on with API 21 and above gives
        // Camera2.
        if (type == TYPE_MODULE_SWITCH) {
            return API_CAMERA1;
        }
        if (Build.VERSION.SDK_INT >= 21 && isOn("pref_camera2_key")) {
            return API_CAMERA2;
        }
        if (hasSecondaryCamera && isOn("pref_seccam_key")) {
            return API_SECCAM;
        }
        return API_CAMERA1;
    }

    public static boolean isCamera2() {
        return getInstance().chosenApi() == API_CAMERA2;
    }

    /**
     * True when the chosen API is not android.hardware.Camera, so a module switch changes it.
     */
    public static boolean hasMultipleTypes() {
        return getInstance().chosenApi() != API_CAMERA1;
    }

    /**
     * DNG capture runs only on Camera2, with pref_raw_key on.
     */
    public static boolean isDngEnabled() {
        return isCamera2() && isOn("pref_raw_key");
    }

    /**
     * MediaRecorder.pause exists from API 24.
     */
    public static boolean isVideoPauseSupported() {
        return Build.VERSION.SDK_INT >= 24;
    }

    /**
     * A type change closes a camera that is only kept, so the next open uses the new type.
     */
    public synchronized void setType(int newType) {
        if (type == newType) {
            return;
        }
        type = newType;
        if (releasePending) {
            // Zeroing the keep time makes release close the proxy at once instead of rescheduling
            // it.
            keepBeforeTime = 0;
            release();
        }
    }

    /**
     * Returns the kept camera when it has this id and API, else opens it; null if it does not
     * open.
     */
    public synchronized CameraManager.CameraProxy open(int cameraId) {
        numberOfCameras = Camera.getNumberOfCameras();
        int api = chosenApi();
        // Example: camera 0 is kept on Camera1. open(0) with Camera1 still chosen returns it,
        // while open(1), or a changed API, closes it and opens a fresh one.
        if (proxy != null && releasePending) {
            handler.removeCallbacks(delayedRelease);
            releasePending = false;
            if (proxyId == cameraId && proxyApi == api) {
                return proxy;
            }
            closeProxy();
        }
        // A proxy that was not released through the holder belongs to its user now.
        proxy = null;
        CameraManager manager;
        if (api == API_CAMERA2) {
            // Camera2ManagerImpl and SecCameraManager come from getInstance, while each Camera1
            // open builds a new Camera1Proxy.
            manager = Camera2ManagerImpl.getInstance();
        } else if (api == API_SECCAM) {
            manager = SecCameraManager.getInstance();
        } else {
            manager = new Camera1Proxy();
        }
        CameraManager.CameraProxy opened;
        try {
            opened = manager.openCamera(cameraId);
        } catch (RuntimeException e) {
            // A RuntimeException from open is logged and turned into null, leaving no held proxy.
            Log.e(TAG, "fail to connect Camera " + cameraId, e);
            opened = null;
        }
        if (opened != null) {
            proxy = opened;
            proxyId = cameraId;
            proxyApi = api;
        }
        return opened;
    }

    /**
     * Closes the held camera, or schedules that for the end of the keep time.
     */
    public synchronized void release() {
        if (proxy == null) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        // Any earlier scheduled close is cancelled, so at most one is pending.
        handler.removeCallbacks(delayedRelease);
        // Example: keep(3000) at uptime 10000 sets 13000. A release at 11000 posts the close 2000
        // ms later; a release at 14000 closes now.
        if (now < keepBeforeTime) {
            releasePending = true;
            handler.postDelayed(delayedRelease, keepBeforeTime - now);
            return;
        }
        releasePending = false;
        closeProxy();
    }

    private void closeProxy() {
        // A failed release is only logged; the fields are reset either way, so that proxy is never
        // handed out again.
        try {
            proxy.release();
        } catch (RuntimeException e) {
            Log.e(TAG, "fail to release Camera " + proxyId, e);
        }
        proxy = null;
        proxyId = -1;
        proxyApi = -1;
    }

    /**
     * The next release waits until ms milliseconds from now.
     */
    public synchronized void keep(int ms) {
        // Only the next release reads this; a time already passed makes that release immediate.
        keepBeforeTime = SystemClock.uptimeMillis() + ms;
    }
}
