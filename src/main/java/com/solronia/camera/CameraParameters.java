/*
 * Settings contract in the shape of the Camera1 parameter map, so modules read and change camera
 * settings the same way whichever backend serves them. Values come through typed getters or the
 * string get/set pair. CameraUtil reads driver keys with get and compares the result with "true"
 * or null. Supported-value lists are raw, so callers cast their elements. They are tested with
 * CameraUtil.isSupported, which uses indexOf and so the elements' equals.
 */
package com.solronia.camera;

import java.util.List;

/**
 * The camera settings in the shape of Camera.Parameters, served by ParametersWrapper (Camera1 and
 * the Samsung SDK) and Camera2Parameters. Lists are raw: sizes are CameraSize, fps ranges int[],
 * areas Camera.Area, the rest String or Integer.
 */
public interface CameraParameters {
    String flatten();

    /**
     * CameraUtil's checks treat a null result as an absent key and therefore an unsupported
     * feature.
     */
    String get(String key);

    void set(String key, String value);

    void set(String key, int value);

    String getColorEffect();

    float getExposureCompensationStep();

    String getFlashMode();

    String getFocusMode();

    float getHorizontalViewAngle();

    int getMaxExposureCompensation();

    int getMaxNumDetectedFaces();

    /**
     * CameraUtil.isFocusAreaSupported needs this above 0 and also "auto" among
     * getSupportedFocusModes.
     */
    int getMaxNumFocusAreas();

    /**
     * Any value above 0 makes CameraUtil.isMeteringAreaSupported true.
     */
    int getMaxNumMeteringAreas();

    int getMaxZoom();

    int getMinExposureCompensation();

    CameraSize getPictureSize();

    /**
     * The preview size the camera prefers while recording video.
     */
    CameraSize getPreferredVideoSize();

    int getPreviewFormat();

    CameraSize getPreviewSize();

    String getSceneMode();

    List getSupportedAntibanding();

    List getSupportedColorEffects();

    List getSupportedFlashModes();

    /**
     * Searched by CameraUtil.isSupported; a null list counts as nothing supported.
     */
    List getSupportedFocusModes();

    /**
     * Holds CameraSize elements, which compare by width and height, so indexOf finds a size
     * whatever subclass built it.
     */
    List getSupportedPictureSizes();

    List getSupportedPreviewFpsRange();

    List getSupportedPreviewFrameRates();

    List getSupportedPreviewSizes();

    List getSupportedSceneModes();

    List getSupportedVideoSizes();

    List getSupportedWhiteBalance();

    float getVerticalViewAngle();

    String getWhiteBalance();

    int getZoom();

    List getZoomRatios();

    boolean isRawSupported();

    boolean isZoomSupported();

    /**
     * Sets the preview frame rate.
     */
    void setPreviewFrameRate(Integer frameRate);

    void removeGpsData();

    void setAntibanding(String value);

    void setAutoExposureLock(boolean lock);

    void setAutoWhiteBalanceLock(boolean lock);

    void setColorEffect(String value);

    void setExposureCompensation(int value);

    void setFlashMode(String value);

    /**
     * Takes a raw list of Camera.Area, whose rectangles use the driver's -1000..1000 space that
     * CameraUtil.prepareMatrix maps to view coordinates.
     */
    void setFocusAreas(List areas);

    void setFocusMode(String value);

    void setGpsAltitude(double altitude);

    void setGpsLatitude(double latitude);

    void setGpsLongitude(double longitude);

    void setGpsProcessingMethod(String method);

    void setGpsTimestamp(long timestamp);

    void setJpegQuality(int quality);

    void setMeteringAreas(List areas);

    void setPictureSize(int width, int height);

    void setPreviewFpsRange(int min, int max);

    void setPreviewSize(int width, int height);

    /**
     * Turns raw (DNG) capture on or off.
     */
    void setRawCapture(boolean raw);

    void setRotation(int rotation);

    void setSceneMode(String value);

    void setWhiteBalance(String value);

    void setZoom(int value);
}
