/*
 * Tracks one camera's focus state, turns touch rectangles in preview pixels into camera focus
 * areas, picks a supported focus mode and keeps the focus and face indicators in step. A tap goes
 * through setFocusArea, which cancels any running focus, maps and clamps the rectangle with
 * mMatrix, pushes it into the parameters and calls startFocusing. cancelAutoFocus,
 * restoreFocusIdle and onShutterDone bring mState back to 0, and updateFocusIndicator redraws the
 * indicator from mState and the area flags. A non-zero setPreviewSize and a non-null
 * mFocusIndicator are both needed before mFocusReady turns true; until then indicator updates and
 * resetFocusState do nothing.
 */
package com.solronia.camera;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.solronia.camera.ui2.FaceView;
import com.solronia.camera.ui2.FocusIndicator;
import com.solronia.camera.ui2.PieMenu;

import java.util.ArrayList;
import java.util.List;

public final class FocusManager {

    boolean mFocusAreaSupported;
    private boolean mAeLockSupported;
    boolean mAutoFocusSupported;
    /**
     * Focus state: 0 is idle, 1 is focusing and 5 is entered on face detection;
     * updateFocusIndicator shows 3 as success and 4 as failure, and capture treats 2 as a capture
     * waiting for the focus result.
     */
    int mState = 0;
    boolean mSuspended = false;
    /**
     * When true, resetTouchFocus and restoreFocusIdle leave the state alone, while resetFocusState
     * returns it to 0 and redraws the indicator.
     */
    boolean mContinuousFocus = true;
    public boolean mFocusDisabled = false;
    public boolean mFaceFocusEnabled = true;

    /**
     * Null means no touch area. Once setFocusArea creates it, it holds a single Camera.Area of
     * weight 1 whose rect is overwritten in place on each tap. While it is non-null and areas are
     * supported, getFocusMode picks auto focus unless a cached mode is set.
     */
    List mFocusAreas;
    List mMeteringAreas;

    boolean mLocked;
    boolean mMeteringAreaSupported;
    boolean mAeLocked;
    /**
     * When true, unlockExposure keeps the lock and resetFocusState leaves the metering areas as
     * they are.
     */
    boolean mKeepAeLock = false;
    boolean mFocusReady;
    /**
     * True after a touch area is applied. It stops resetTouchFocus, restoreFocusIdle and
     * onShutterDone from returning to idle, and only resetFocusState clears it.
     */
    boolean mFocusAreaSet = false;

    /**
     * Selects what updateMeteringAreas builds: 0 gives no list, 1 and 2 give centred boxes, 4
     * gives an empty list, and any other value gives the whole frame.
     */
    int mMeteringMode = 0;
    String mFocusMode;
    /**
     * When non-null, getFocusMode returns it and skips all preference and support checks.
     */
    String mCachedFocusMode;

    int displayOrientation;
    private boolean mMirror;
    public int previewWidth;
    public int previewHeight;

    /**
     * Inverse of the matrix CameraUtil.prepareMatrix builds from the mirror flag, orientation and
     * preview size. It maps preview-pixel rectangles into area coordinates and stays identity
     * until updateMatrix runs with a non-zero preview size.
     */
    Matrix mMatrix;
    private CameraParameters mParameters;
    private ModuleSettings mPreferences;

    PieMenu mFocusIndicator;
    FaceView mFaceView;
    private String[] mFocusModeCandidates;
    FocusListener mListener;
    Handler mHandler;

    int focusTime;
    /** A capture waits for the running focus to end. */
    boolean focusPending;

    /**
     * Returns true for the two standard continuous modes and two extra mode strings;
     * updateFocusIndicator uses it to show success for any state other than 0, 1 and 2.
     */
    public static boolean isContinuousMode(String focusMode) {
        return Parameters.FOCUS_MODE_CONTINUOUS_PICTURE.equals(focusMode) ||
                Parameters.FOCUS_MODE_CONTINUOUS_VIDEO.equals(focusMode) ||
                "mw_continuous-picture".equals(focusMode) ||
                "mv_continuous-picture".equals(focusMode);
    }

    /**
     * setParameters runs before the listener is stored, and setMirror comes last so that
     * updateMatrix sees the mirror flag. With the preview size still 0, the matrix stays identity
     * and mFocusReady stays false until setPreviewSize.
     */
    public FocusManager(ModuleSettings preferences, String[] focusModeCandidates, CameraParameters params,
            FocusListener listener, boolean mirror, Looper looper) {
        mHandler = new FocusHandler(this, looper);
        mMatrix = new Matrix();
        mPreferences = preferences;
        mFocusModeCandidates = focusModeCandidates;
        setParameters(params);
        mListener = listener;
        setMirror(mirror);
    }

    /**
     * A fifth of the shorter preview side. For example, 1920x1080 gives 1080 / 5 = 216 pixels, and
     * the result is 0 before a preview size is set.
     */
    private int getFocusSize() {
        // get the smaller one from width and height
        return Math.min(previewWidth, previewHeight)/5;
    }

    /**
     * @param x the x coordinate of the center of the focus area.
     * @param y the y coordinate of the center of the focus area.
     * @param ratio the scale applied to the default focus size
     * @param rect the Rect to hold the result.
     */
    final void calculateTapArea(int x, int y, float ratio, Rect rect) {
        // Side of the square in preview pixels, for example 216 * 1.5 = 324; the cast truncates.
        int areaSize = (int) (getFocusSize() * ratio);
        // The bound passed to CameraUtil.clamp, previewWidth - areaSize, is the largest left edge
        // that keeps the square inside the preview; top is bounded the same way against the
        // height.
        int left = CameraUtil.clamp(x - (areaSize / 2), previewWidth - areaSize);
        int top = CameraUtil.clamp(y - (areaSize / 2), previewHeight - areaSize);
        RectF rectF = new RectF(left, top, left + areaSize,
                top + areaSize);
        // Maps the square into area coordinates in place; unlike calculateFocusArea, the result is
        // not clamped to -1000..1000.
        this.mMatrix.mapRect(rectF);
        CameraUtil.rectFToRect(rectF, rect);
    }

    /**
     * Maps a preview-pixel rectangle through mMatrix and clamps every edge into -1000..1000 before
     * CameraUtil.rectFToRect writes it into focusArea; a mapped left of -1040, for example,
     * becomes -1000.
     */
    final void calculateFocusArea(int left, int top, int right, int bottom, Rect focusArea) {
        RectF rectF = new RectF(left, top, right, bottom);
        this.mMatrix.mapRect(rectF);
        if (rectF.left < -1000.0f) {
            rectF.left = -1000.0f;
        }
        if (rectF.top < -1000.0f) {
            rectF.top = -1000.0f;
        }
        if (rectF.left > 1000.0f) {
            rectF.left = 1000.0f;
        }
        if (rectF.top > 1000.0f) {
            rectF.top = 1000.0f;
        }
        if (rectF.right > 1000.0f) {
            rectF.right = 1000.0f;
        }
        if (rectF.bottom > 1000.0f) {
            rectF.bottom = 1000.0f;
        }
        if (rectF.right < -1000.0f) {
            rectF.right = -1000.0f;
        }
        if (rectF.bottom < -1000.0f) {
            rectF.bottom = -1000.0f;
        }
        CameraUtil.rectFToRect(rectF, focusArea);
    }

    /**
     * A null argument is ignored, so the previous parameters and support flags stay. Exposure lock
     * counts as supported if either the standard or the vendor check passes.
     */
    public final void setParameters(CameraParameters cameraParameters) {
        if (cameraParameters != null) {
            this.mParameters = cameraParameters;
            this.mAutoFocusSupported = CameraUtil.isSupported(Parameters.FOCUS_MODE_AUTO, cameraParameters.getSupportedFocusModes());
            this.mFocusAreaSupported = CameraUtil.isFocusAreaSupported(cameraParameters);
            this.mMeteringAreaSupported = CameraUtil.isMeteringAreaSupported(cameraParameters);
            this.mAeLockSupported = CameraUtil.isAutoExposureLockSupported(this.mParameters) || CameraUtil.isVendorAeLockSupported(this.mParameters);
        }
    }

    /**
     * mFocusIndicator and mParameters must already be set, because both are called here without a
     * null check. Any running focus is cancelled first, so the new area starts from idle.
     */
    public final void setFocusArea(Rect rect) {
        cancelAutoFocus();

        // The first tap creates the one-element area list; later taps reuse it and overwrite its
        // rect.
        if (mFocusAreas == null) {
            mFocusAreas = new ArrayList<Camera.Area>();
            mFocusAreas.add(new Camera.Area(new Rect(), 1));
        }
        calculateFocusArea(rect.left, rect.top, rect.right, rect.bottom, ((Camera.Area) this.mFocusAreas.get(0)).rect);

        // The indicator is anchored at the unmapped preview-pixel centre, while the parameters
        // receive the mapped area.
        mFocusIndicator.setAnchor(rect.centerX(), rect.centerY());
        this.mParameters.setFocusAreas(this.mFocusAreas);

        this.mFocusAreaSet = true;
        startFocusing();
        // startFocusing has just set the face view's focusActive to true; a touch area turns it
        // back off.
        if (mFaceView != null) {
            mFaceView.focusActive = false;
        }
    }

    /**
     * Does nothing when idle (0) or in the face state (5).
     */
    public final void cancelAutoFocus() {
        if (mState != 0 && mState != 5) {
            resetTouchFocus();
            mListener.cancelAutoFocus();
            if (mFaceView != null) {
                mFaceView.focusActive = false;
            }
            mState = 0;
            updateFocusIndicator();
            // Drops a pending message 0, so FocusHandler does not cancel a second time later.
            mHandler.removeMessages(0);
            // This comes after the state is set to 0, because unlockExposure will not unlock in
            // state 2.
            unlockExposure();
        }
    }

    /**
     * Does nothing while either preview side is 0. mFocusReady becomes true only if an indicator
     * is already attached; an indicator attached later stays unused until setMirror or a size
     * change calls this again.
     */
    final void updateMatrix() {
        if (previewWidth != 0 && previewHeight != 0) {
            Matrix matrix = new Matrix();
            CameraUtil.prepareMatrix(matrix, mMirror, displayOrientation, previewWidth,
                    previewHeight);
            matrix.invert(this.mMatrix);
            this.mFocusReady = this.mFocusIndicator != null;
        }
    }

    /**
     * Locks only if the lock is supported, not yet held and the exposure-locking preference is on.
     * mAeLocked mirrors each toggleAeLock call, so unlockExposure knows when to toggle it back.
     */
    final void lockExposure() {
        if (this.mAeLockSupported && !this.mAeLocked && this.mPreferences.isValueOn("pref_exposurelocking_key", "off")) {
            mAeLocked = true;
            mListener.toggleAeLock();
        }
    }

    final void unlockExposure() {
        // The lock stays while mKeepAeLock is set, or in state 2, where a capture waits on the
        // focus result.
        if (!this.mKeepAeLock && this.mAeLockSupported && this.mAeLocked && this.mState != 2) {
            this.mAeLocked = false;
            mListener.toggleAeLock();
        }
    }

    /**
     * Ignored until mFocusReady. Starts a new focus when the focus mode needs one and the state is
     * neither 3 nor 4; otherwise it only locks exposure.
     */
    public final void onAutoFocusMoving() {
        if (this.mFocusReady) {
            boolean needsAF = false;
            if (needsAutoFocus() && this.mState != 3 && this.mState != 4) {
                startFocusing();
                needsAF = true;
            }
            if (!needsAF) {
                lockExposure();
            }
        }
    }

    /**
     * Acts only in non-continuous mode with no touch area; resetFocusState then also clears the
     * indicator and rebuilds the metering areas.
     */
    public final void restoreFocusIdle() {
        if (!this.mContinuousFocus && !this.mFocusAreaSet) {
            this.mState = 0;
            resetFocusState();
            updateFocusIndicator();
        }
    }

    /**
     * Removing any pending message 0 keeps an earlier timeout from cancelling this new focus.
     */
    final void startFocusing() {
        mListener.onFocusStarted();
        mState = 1;
        if (this.mFaceView != null) {
            this.mFaceView.focusActive = true;
        }
        updateFocusIndicator();
        mHandler.removeMessages(0);
    }

    /**
     * The first call with face focus enabled and not suspended enters state 5 and shows the
     * indicator. Later calls, already in state 5, fall to the else branch: when the listener
     * reports focus complete, the state returns to 0. The pending message 0 is dropped only in
     * non-continuous mode without a touch area.
     */
    final void onFaceDetection() {
        if (this.mFaceFocusEnabled && !mSuspended && mState != 5) {
            mState = 5;
            this.mFocusIndicator.setVisible(true);
        } else if (this.mListener.isFocusComplete()) {
            mState = 0;
            if (!(this.mContinuousFocus || this.mFocusAreaSet)) {
                mHandler.removeMessages(0);
            }
        }
    }

    /**
     * Does nothing until mFocusReady. The face view replaces mFocusIndicator while it has faces.
     * The continuous-mode test comes before 3 and 4, so a continuous mode never shows failure;
     * state 5 shows success in a continuous mode and nothing otherwise.
     */
    public final void updateFocusIndicator() {
        if (!this.mFocusReady) {
            return;
        }
        FocusIndicator focusIndicator;
        if (this.mFaceView == null || !this.mFaceView.hasFaces()) {
            focusIndicator = this.mFocusIndicator;
        } else {
            focusIndicator = this.mFaceView;
        }
        if (this.mState == 0) {
            // In state 0, a set touch area leaves the indicator unchanged.
            if (this.mFocusAreaSet) {
                return;
            }
            if (this.mFocusAreas == null) {
                focusIndicator.clear();
            } else {
                focusIndicator.showStart();
            }
        } else if (this.mState == 1 || this.mState == 2) {
            focusIndicator.showStart();
        } else if (isContinuousMode(mFocusMode)) {
            focusIndicator.showSuccess(false);
        } else if (this.mState == 3) {
            focusIndicator.showSuccess(false);
        } else if (this.mState == 4) {
            focusIndicator.showFail();
        }
    }

    /**
     * Area units run from -1000 to 1000, so mode 1 covers the middle fifth of each side and mode 2
     * the middle two fifths.
     */
    final void updateMeteringAreas() {
        if (this.mMeteringMode == 0) {
            mMeteringAreas = null;
            return;
        }
        mMeteringAreas = new ArrayList();
        switch (this.mMeteringMode) {
            case 1:
                mMeteringAreas.add(new Camera.Area(new Rect(-200, -200, 200, 200), 1));
                break;
            case 2:
                mMeteringAreas.add(new Camera.Area(new Rect(-400, -400, 400, 400), 1));
                break;
            // Mode 4 leaves an empty, non-null list.
            case 4:
                break;
            default:
                mMeteringAreas.add(new Camera.Area(new Rect(-1000, -1000, 1000, 1000), 1));
                break;
        }
    }

    /**
     * Clears focus state only in non-continuous mode with no touch area; otherwise it does
     * nothing.
     */
    public final void resetTouchFocus() {
        if (!this.mContinuousFocus && !this.mFocusAreaSet) {
            resetFocusState();
        }
    }

    /**
     * Needs mFocusReady. Clears the indicator and the touch area, and rebuilds the metering areas
     * unless the exposure lock is kept.
     */
    public final void resetFocusState() {
        if (this.mFocusReady) {
            this.mFocusIndicator.clear();
            mFocusAreas = null;
            mFocusAreaSet = false;
            if (!this.mKeepAeLock) {
                updateMeteringAreas();
            }
            // mFocusAreaSet was cleared just above, so here only mContinuousFocus decides whether
            // the state returns to 0.
            if (this.mContinuousFocus || this.mFocusAreaSet) {
                this.mState = 0;
                updateFocusIndicator();
            }
        }
    }

    /**
     * Returns null until a preview width is set. For 1920x1080 the size is 216 and the centre is
     * (960, 540), so left is 852 and top is 432 before CameraUtil.clamp, bounded by 1704 and 864.
     */
    public final Rect getDefaultFocusArea() {
        Rect rect = null;
        if (previewWidth != 0) {
            int focusSize = getFocusSize();
            int centerX = previewWidth / 2;
            int centerY = previewHeight / 2;
            int left = CameraUtil.clamp((centerX - (focusSize / 2)), previewWidth - focusSize);
            int top = CameraUtil.clamp(centerY - (focusSize / 2), previewHeight - focusSize);
            Log.i("CAM_FocusManager", "getdefaultFocusArea:" + left + "," + top + "," + focusSize);
            rect = new Rect(left, top, left + focusSize, top + focusSize);
        }
        return rect;
    }

    /**
     * The focus result came in while a capture was waiting (state 2): the module shoots now.
     */
    final void capture() {
        // The flag and the pending message 0 are cleared before shooting, so a later message 0
        // cannot cancel focus. mListener must be a PhotoModule here, or the cast throws
        // ClassCastException.
        focusPending = false;
        mHandler.removeMessages(0);
        ((PhotoModule) mListener).capture();
    }

    /**
     * After the picture: the exposure lock is released and, unless a touch area or continuous
     * focus keeps it, the focus state returns to idle.
     */
    public final void onShutterDone() {
        unlockExposure();
        // A focus in progress (1), or a capture waiting on it (2), is left untouched.
        if (!mContinuousFocus && !mFocusAreaSet && mState != 1 && mState != 2) {
            mState = 0;
            updateFocusIndicator();
        }
    }

    /** Drops the current focus before a new frame is focused. */
    public final void resetFocus() {
        // cancelAutoFocus does nothing in states 0 and 5, but resetFocusState still runs whenever
        // mFocusReady is true.
        cancelAutoFocus();
        resetFocusState();
    }

    /**
     * Removes the message 0 that FocusHandler would turn into a cancel, an unlock and a restart of
     * face detection.
     */
    public final void cancelFocusTimeout() {
        this.mHandler.removeMessages(0);
    }

    /**
     * Calls getFocusMode, which may compute and store mFocusMode as a side effect. A null mode,
     * any of the five listed modes, or mFocusDisabled means no autofocus.
     */
    final boolean needsAutoFocus() {
        String focusMode = getFocusMode();
        if (focusMode == null || focusMode.equals(Parameters.FOCUS_MODE_INFINITY)
                || focusMode.equals("fixed") || focusMode.equals("manual")
                || focusMode.equals("normal") || focusMode.equals("edof")
                || this.mFocusDisabled) {
            return false;
        }
        return true;
    }

    /**
     * A cached mode wins outright. Otherwise, a touch area with area support gives auto. Video
     * mode takes the video preference, else continuous video if supported, else auto. Photo mode
     * takes the focus preference, else the first supported candidate.
     */
    public final String getFocusMode() {
        if (this.mCachedFocusMode != null) {
            return this.mCachedFocusMode;
        }
        List supportedFocusModes = null;
        if (this.mParameters != null) {
            supportedFocusModes = this.mParameters.getSupportedFocusModes();
        }
        if (this.mFocusAreaSupported && this.mFocusAreas != null) {
            this.mFocusMode = Parameters.FOCUS_MODE_AUTO;
        } else if (PhotoModule.videoMode) {
            this.mFocusMode = this.mPreferences.getString("pref_camera_video_focusmode_key", null);
            if (this.mFocusMode == null) {
                if (CameraUtil.isSupported(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, supportedFocusModes)) {
                    this.mFocusMode = Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
                } else {
                    this.mFocusMode = Parameters.FOCUS_MODE_AUTO;
                }
            }
        } else {
            this.mFocusMode = this.mPreferences.getString("pref_camera_focusmode_key", null);
            if (this.mFocusMode == null) {
                // If no candidate is supported, mFocusMode stays null here and is left to the
                // support check below.
                for (String candidate : this.mFocusModeCandidates) {
                    if (CameraUtil.isSupported(candidate, supportedFocusModes)) {
                        this.mFocusMode = candidate;
                        break;
                    }
                }
            }
        }
        // An unsupported choice falls back to auto when auto is supported, else to the mode
        // currently in the parameters; with no parameters, it stays as chosen.
        if (!CameraUtil.isSupported(this.mFocusMode, supportedFocusModes)) {
            if (CameraUtil.isSupported(Parameters.FOCUS_MODE_AUTO, supportedFocusModes)) {
                this.mFocusMode = Parameters.FOCUS_MODE_AUTO;
            } else if (this.mParameters != null) {
                this.mFocusMode = this.mParameters.getFocusMode();
            }
        }
        return this.mFocusMode;
    }

    /**
     * The mirror flag feeds CameraUtil.prepareMatrix, so the matrix is rebuilt at once.
     */
    public final void setMirror(boolean mirror) {
        this.mMirror = mirror;
        updateMatrix();
    }

    /**
     * The matrix is rebuilt only when the size actually changes; the first non-zero size is what
     * lets mFocusReady turn true.
     */
    public final void setPreviewSize(int width, int height){
        if (this.previewWidth != width || previewHeight != height){
            this.previewWidth = width;
            this.previewHeight = height;
            updateMatrix();
        }
    }
}
