/*
 * Adapts an android.hardware.Camera.Parameters object to the CameraParameters interface. Most
 * methods forward straight to mParameters. Size getters wrap each Camera.Size in a
 * CameraSizeWrapper tied to the owning CameraContext. Raw support is decided from DeviceQuirks,
 * the manufacturer and DngUtil.rawLayouts, and choosing a raw format also sets the DngUtil
 * variant. Focus modes get an extra "normal" entry on the isLgeG2Family devices. mParameters must
 * be assigned before any method is called.
 */
package com.solronia.camera;

import android.hardware.Camera;
import android.os.Build;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class ParametersWrapper implements CameraParameters {
    /**
     * No constructor sets this public field, so any call before it is assigned throws
     * NullPointerException.
     */
    public android.hardware.Camera.Parameters mParameters;
    /**
     * Passed into every CameraSizeWrapper this class creates.
     */
    final CameraContext owner;

    private ParametersWrapper(CameraContext cameracontext) {
        super();
        owner = cameracontext;
    }

    /**
     * byte0 is ignored; this overload only delegates to the private constructor.
     */
    ParametersWrapper(CameraContext cameracontext, byte byte0) {
        this(cameracontext);
    }

    @Override
    public final void setPreviewFrameRate(Integer frameRate) {
        // The Integer is unboxed, so a null argument throws NullPointerException.
        mParameters.setPreviewFrameRate(frameRate.intValue());
    }

    @Override
    public final CameraSize getPictureSize() {
        Camera.Size size = mParameters.getPictureSize();
        return new CameraSizeWrapper(owner, size);
    }

    @Override
    public final CameraSize getPreferredVideoSize() {
        // The platform result is wrapped as-is, including null when the device has no separate
        // video sizes.
        Camera.Size size = mParameters.getPreferredPreviewSizeForVideo();
        return new CameraSizeWrapper(owner, size);
    }

    @Override
    public final boolean isRawSupported() {
        // Checks run in order: isLgeG2Family gives true without reading raw-size. Otherwise a
        // manufacturer equal to the compared literal gives false. Any other device is true only if
        // raw-size matches one of the layouts.
        boolean result = true;
        if (!DeviceQuirks.isLgeG2Family()) {
            if ("samsung".equals(Build.MANUFACTURER)) {
                result = false;
            } else {
                // raw-size may be null; equals(null) is false, so no layout matches and the result
                // stays false.
                String rawSize = mParameters.get("raw-size");
                int[][] arr = DngUtil.rawLayouts;
                result = false;
                int i = 0;
                int j = arr.length;
                while (i < j) {
                    int[] rawLayout = arr[i];
                    // Index 1 and index 2 are formatted as "AxB" and must match raw-size exactly;
                    // a layout with 4000 at index 1 and 3000 at index 2 gives "4000x3000".
                    if ((rawLayout[1] + "x" + rawLayout[2]).equals(rawSize)) {
                        result = true;
                        break;
                    }
                    i++;
                }

            }
        }

        return result;
    }

    @Override
    public final CameraSize getPreviewSize() {
        Camera.Size size = mParameters.getPreviewSize();
        return new CameraSizeWrapper(owner, size);
    }

    @Override
    public final String flatten() {
        // Serializes all parameters into the platform's semicolon-separated key=value string.
        return mParameters.flatten();
    }

    @Override
    public final String get(String s) {
        return mParameters.get(s);
    }

    @Override
    public final String getColorEffect() {
        return mParameters.getColorEffect();
    }

    @Override
    public final float getExposureCompensationStep() {
        return mParameters.getExposureCompensationStep();
    }

    @Override
    public final String getFlashMode() {
        return mParameters.getFlashMode();
    }

    @Override
    public final String getFocusMode() {
        return mParameters.getFocusMode();
    }

    @Override
    public final float getHorizontalViewAngle() {
        return mParameters.getHorizontalViewAngle();
    }

    @Override
    public final int getMaxExposureCompensation() {
        return mParameters.getMaxExposureCompensation();
    }

    @Override
    public final int getMaxNumDetectedFaces() {
        return mParameters.getMaxNumDetectedFaces();
    }

    @Override
    public final int getMaxNumFocusAreas() {
        return mParameters.getMaxNumFocusAreas();
    }

    @Override
    public final int getMaxNumMeteringAreas() {
        return mParameters.getMaxNumMeteringAreas();
    }

    @Override
    public final int getMaxZoom() {
        return mParameters.getMaxZoom();
    }

    @Override
    public final int getMinExposureCompensation() {
        return mParameters.getMinExposureCompensation();
    }

    @Override
    public final int getPreviewFormat() {
        return mParameters.getPreviewFormat();
    }

    @Override
    public final String getSceneMode() {
        return mParameters.getSceneMode();
    }

    @Override
    public final List getSupportedAntibanding() {
        // Returned without wrapping; the platform gives null when the feature is unsupported.
        return mParameters.getSupportedAntibanding();
    }

    @Override
    public final List getSupportedColorEffects() {
        return mParameters.getSupportedColorEffects();
    }

    @Override
    public final List getSupportedFlashModes() {
        return mParameters.getSupportedFlashModes();
    }

    @Override
    public final List getSupportedFocusModes() {
        List modes = mParameters.getSupportedFocusModes();
        // Only on the quirk family with more than one mode. The platform's list itself is changed
        // and returned, gaining "normal" at the end if it lacks it.
        if (DeviceQuirks.isLgeG2Family() && modes.size() > 1) {
            Iterator iterator = modes.iterator();
            boolean foundNormal = false;
            // Linear scan that stops at the first "normal", so duplicates are never added.
            do {
                if (!iterator.hasNext()) {
                    break;
                }
                if ("normal".equals(iterator.next())) {
                    foundNormal = true;
                    break;
                }
            } while (true);
            if (!foundNormal) {
                modes.add("normal");
            }
        }
        return modes;
    }

    @Override
    public final List getSupportedPictureSizes() {
        List camera_sizes = mParameters.getSupportedPictureSizes();
        Object s;
        // A null platform list is passed through as null rather than as an empty list, so callers
        // must check for it.
        if (camera_sizes == null) {
            s = null;
        } else {
            s = new ArrayList();
            for (int i = 0; i < camera_sizes.size(); i++) {
                ((List) s).add(new CameraSizeWrapper(owner, (Camera.Size) camera_sizes.get(i)));
            }

        }
        return (List) s;
    }

    @Override
    public final List getSupportedPreviewFpsRange() {
        return mParameters.getSupportedPreviewFpsRange();
    }

    @Override
    public final List getSupportedPreviewFrameRates() {
        return mParameters.getSupportedPreviewFrameRates();
    }

    @Override
    public final List getSupportedPreviewSizes() {
        List camera_sizes = mParameters.getSupportedPreviewSizes();
        // Always returns a new list, empty for empty input. Unlike the picture and video getters,
        // it does not test the platform list for null.
        List s = new ArrayList();
        for (int i = 0; i < camera_sizes.size(); i++) {
            s.add(new CameraSizeWrapper(owner, (Camera.Size) camera_sizes.get(i)));
        }

        return s;
    }

    @Override
    public final List getSupportedSceneModes() {
        return mParameters.getSupportedSceneModes();
    }

    @Override
    public final List getSupportedVideoSizes() {
        // The platform returns null here when video shares the preview sizes; that null is
        // returned unchanged.
        List camera_sizes = mParameters.getSupportedVideoSizes();
        Object s;
        if (camera_sizes == null) {
            s = null;
        } else {
            s = new ArrayList();
            for (int i = 0; i < camera_sizes.size(); i++) {
                ((List) s).add(new CameraSizeWrapper(owner, (Camera.Size) camera_sizes.get(i)));
            }

        }
        return (List) s;
    }

    @Override
    public final List getSupportedWhiteBalance() {
        return mParameters.getSupportedWhiteBalance();
    }

    @Override
    public final float getVerticalViewAngle() {
        return mParameters.getVerticalViewAngle();
    }

    @Override
    public final String getWhiteBalance() {
        return mParameters.getWhiteBalance();
    }

    @Override
    public final int getZoom() {
        return mParameters.getZoom();
    }

    @Override
    public final List getZoomRatios() {
        return mParameters.getZoomRatios();
    }

    @Override
    public final boolean isZoomSupported() {
        return mParameters.isZoomSupported();
    }

    @Override
    public final void setRawCapture(boolean flag) {
        // Does nothing on unsupported devices, so picture-format keeps its previous value in both
        // directions.
        if (!isRawSupported()) {
            return;
        }
        if (flag) {
            // bggr is preferred over rggb. DngUtil is given variant 1 or 2 to match the chosen
            // layout. If neither token appears, neither the format nor the variant changes.
            String rawValues = mParameters.get("picture-format-values");
            if (rawValues.contains("bayer-mipi-10bggr")) {
                mParameters.set("picture-format", "bayer-mipi-10bggr");
                DngUtil.setVariant(1);
            } else if (rawValues.contains("bayer-mipi-10rggb")) {
                mParameters.set("picture-format", "bayer-mipi-10rggb");
                DngUtil.setVariant(2);
            }
        } else {
            // Disabling always resets the format to jpeg, whatever raw format was set before.
            mParameters.set("picture-format", "jpeg");
        }
    }

    @Override
    public final void removeGpsData() {
        // Changes here only alter the Parameters object; they take effect once it is handed to
        // Camera.setParameters.
        mParameters.removeGpsData();
    }

    /**
     * Stores a raw key and value without validation; an unsupported key is only rejected when the
     * parameters are applied.
     */
    @Override
    public final void set(String s, int i) {
        mParameters.set(s, i);
    }

    @Override
    public final void set(String s, String s1) {
        mParameters.set(s, s1);
    }

    @Override
    public final void setAntibanding(String s) {
        mParameters.setAntibanding(s);
    }

    @Override
    public final void setAutoExposureLock(boolean flag) {
        mParameters.setAutoExposureLock(flag);
    }

    @Override
    public final void setAutoWhiteBalanceLock(boolean flag) {
        mParameters.setAutoWhiteBalanceLock(flag);
    }

    @Override
    public final void setColorEffect(String s) {
        mParameters.setColorEffect(s);
    }

    @Override
    public final void setExposureCompensation(int i) {
        mParameters.setExposureCompensation(i);
    }

    @Override
    public final void setFlashMode(String s) {
        mParameters.setFlashMode(s);
    }

    @Override
    public final void setFocusAreas(List list) {
        mParameters.setFocusAreas(list);
    }

    @Override
    public final void setFocusMode(String s) {
        mParameters.setFocusMode(s);
    }

    @Override
    public final void setGpsAltitude(double d) {
        mParameters.setGpsAltitude(d);
    }

    @Override
    public final void setGpsLatitude(double d) {
        mParameters.setGpsLatitude(d);
    }

    @Override
    public final void setGpsLongitude(double d) {
        mParameters.setGpsLongitude(d);
    }

    @Override
    public final void setGpsProcessingMethod(String s) {
        mParameters.setGpsProcessingMethod(s);
    }

    @Override
    public final void setGpsTimestamp(long l) {
        mParameters.setGpsTimestamp(l);
    }

    @Override
    public final void setJpegQuality(int i) {
        mParameters.setJpegQuality(i);
    }

    @Override
    public final void setMeteringAreas(List list) {
        mParameters.setMeteringAreas(list);
    }

    /**
     * Width comes first, then height; the pair should be one of getSupportedPictureSizes.
     */
    @Override
    public final void setPictureSize(int i, int j) {
        mParameters.setPictureSize(i, j);
    }

    @Override
    public final void setPreviewFpsRange(int i, int j) {
        // Minimum then maximum, both in frames per second times 1000, as listed by
        // getSupportedPreviewFpsRange.
        mParameters.setPreviewFpsRange(i, j);
    }

    @Override
    public final void setPreviewSize(int i, int j) {
        // Width then height; the pair should be one of getSupportedPreviewSizes.
        mParameters.setPreviewSize(i, j);
    }

    @Override
    public final void setRotation(int i) {
        // Degrees, one of 0, 90, 180 or 270, recorded for the captured picture.
        mParameters.setRotation(i);
    }

    @Override
    public final void setSceneMode(String s) {
        mParameters.setSceneMode(s);
    }

    @Override
    public final void setWhiteBalance(String s) {
        mParameters.setWhiteBalance(s);
    }

    @Override
    public final void setZoom(int i) {
        // Index into getZoomRatios, from 0 to getMaxZoom inclusive.
        mParameters.setZoom(i);
    }
}
