package com.solronia.camera;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/**
 * Provides the set of camera operations a {@link CameraActivity} should delegate
 * to the current module.
 */
public interface CameraModule {
    /**
     * Called around the activity's onPause. The first method runs before the superclass call and
     * the second runs after it.
     */
    void onPauseBeforeSuper();

    void onPauseAfterSuper();

    boolean onKeyDown(int keyCode, KeyEvent event);

    boolean onKeyUp(int keyCode, KeyEvent event);

    boolean dispatchTouchEvent(MotionEvent ev);

    /**
     * Same split for onResume: one call before the superclass call and one after.
     */
    void onResumeBeforeSuper();

    void onResumeAfterSuper();

    void onStop();

    void onOrientationChanged(int orientation);

    void onUserInteraction();

    boolean onBackPressed();

    void onConfigurationChanged(Configuration config);

    void onShutterPressed();

    void onShutterReleased();

    void onViewAttached(CameraActivity activity, View rootView,
    		boolean quickCapture);

    void setPaused(boolean paused);
    
	/**
	 * Reports the new width and height of the module's area.
	 */
	void onDimensionsChanged(int newWidth, int newHeight);
	
    boolean isBusy();

    /**
     * True when the module has no capture or processing under way.
     */
    boolean isIdle();

    /**
     * Host-page pause and resume, reached through ActivityBase's bridge hooks.
     */
    void onPause();

    void onResume();
    
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
