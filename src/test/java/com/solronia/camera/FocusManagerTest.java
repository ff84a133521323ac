/*
 * Drives FocusManager directly on the main looper with a recording FocusListener, Camera1
 * parameters that offer AE lock and four focus modes, and a PieMenu as the focus indicator. Tests
 * set fields such as mState, mContinuousFocus and mMeteringMode by hand to reach a state, then
 * check the listener events, the camera-space areas and the state the manager ends in.
 */
package com.solronia.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;

import com.solronia.camera.ui2.PieMenu;
import com.solronia.camera.ui2.RenderOverlay;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** FocusManager's rules: area mapping, focus modes, AE lock, the timeout and the end of a shot. */
@RunWith(RobolectricTestRunner.class)
public class FocusManagerTest {
    /**
     * Tests compare the whole list, so the order of focus starts, cancels, AE toggles and face
     * detection restarts matters.
     */
    private final List<String> events = new ArrayList<>();
    private ModuleSettings prefs;
    private FocusManager fm;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        prefs = ModuleSettings.getSharedPreferences(activity);
        ParametersWrapper params = SettingsTestSupport.camera1("auto-exposure-lock-supported", "true",
                "focus-mode-values", "auto,continuous-picture,macro,infinity");
        FocusListener listener = new FocusListener() {
            public void cancelAutoFocus() { events.add("cancel"); }
            public boolean isFocusComplete() { return true; }
            public void onFocusStarted() { events.add("start"); }
            // Records the lock flag as it stands when the toggle is called, so "ae true" means the
            // field was already true when the listener ran.
            public void toggleAeLock() { events.add("ae " + fm.mAeLocked); }
            public void startFaceDetection() { events.add("faces"); }
            public void stopFaceDetection() { }
        };
        fm = new FocusManager(prefs, new String[] {"continuous-picture", "auto"}, params, listener, false,
                Looper.getMainLooper());
        fm.mFocusIndicator = new PieMenu(activity);
        new RenderOverlay(activity).addRenderer(fm.mFocusIndicator);
        // With a 1000 by 500 preview, taps are scaled onto the camera's -1000..1000 range: 2 units
        // per pixel across and 4 per pixel down.
        fm.setPreviewSize(1000, 500);
    }

    private Rect area() {
        return new Rect(((Camera.Area) fm.mFocusAreas.get(0)).rect);
    }

    @Test
    public void tapAreaMapsIntoCameraSpaceClampedAndMirroredForTheFrontCamera() {
        fm.setFocusArea(new Rect(0, 0, 100, 100));
        // x 0..100 becomes -1000 + 2x, giving -1000..-800; y 0..100 becomes -1000 + 4y, giving
        // -1000..-600, so the area is the tapped rect itself.
        assertEquals(new Rect(-1000, -1000, -800, -600), area());
        // A box over the bottom-right edge is cut at +1000; a new tap cancels the running focus.
        fm.setFocusArea(new Rect(950, 450, 1050, 550));
        // Unclamped this would be 900..1100 across and 800..1200 down; both far edges are cut to
        // 1000.
        assertEquals(new Rect(900, 800, 1000, 1000), area());
        fm.setMirror(true);
        fm.setFocusArea(new Rect(0, 0, 100, 100));
        // Mirroring flips x about zero, so -1000..-800 becomes 800..1000 while y stays as it was.
        assertEquals(new Rect(800, -1000, 1000, -600), area());
        // Each tap after the first cancels the running focus before starting a new one.
        assertEquals(Arrays.asList("start", "cancel", "start", "cancel", "start"), events);
        assertEquals(1, fm.mState);
        assertTrue(fm.mFocusAreaSet);
    }

    @Test
    public void focusModeComesFromTheStoredChoiceTheCandidatesOrATouchArea() {
        // Nothing stored: the first supported candidate, a continuous mode.
        assertTrue(FocusManager.isContinuousMode(fm.getFocusMode()));
        prefs.edit().putString("pref_camera_focusmode_key", "edof").apply();
        assertEquals("auto", fm.getFocusMode()); // not supported
        prefs.edit().putString("pref_camera_focusmode_key", "infinity").apply();
        assertFalse(fm.needsAutoFocus());
        // The focus key on a lens that can't focus locks exposure only.
        prefs.edit().putString("pref_exposurelocking_key", "on").apply();
        fm.onAutoFocusMoving();
        assertEquals(Arrays.asList("ae true"), events);
        fm.setFocusArea(new Rect(0, 0, 100, 100));
        // A tap area replaces the stored infinity mode with auto.
        assertEquals("auto", fm.getFocusMode());
        fm.mFocusDisabled = true;
        // mFocusDisabled removes the need for a focus run even in auto mode.
        assertFalse(fm.needsAutoFocus());
    }

    @Test
    public void aeLockHoldsWhileACaptureWaitsAndTheTimeoutReleasesIt() {
        // The locking preference is unset here, so nothing is toggled and no event is recorded.
        fm.lockExposure(); // exposure locking is off
        assertFalse(fm.mAeLocked);
        prefs.edit().putString("pref_exposurelocking_key", "on").apply();
        fm.mContinuousFocus = false;
        fm.onAutoFocusMoving(); // focus key: a focus run, no lock yet
        fm.lockExposure();
        // The second call adds no event: the list below holds a single "ae true".
        fm.lockExposure();
        fm.mState = 2; // the shutter waits for the focus result
        // With state 2 the shutter still waits, so the unlock is held back and the lock stays.
        fm.unlockExposure();
        assertTrue(fm.mAeLocked);
        // The result came in (focused) and the timeout posted by the focus callback fires.
        fm.mState = 3;
        // Posts the same message the focus callback would, with its 3000 ms delay; idling in two
        // steps shows it fires no earlier than that.
        fm.mHandler.sendEmptyMessageDelayed(0, 3000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(3, fm.mState);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // The timeout returns to state 0, and its events are the last three: cancel the focus,
        // release the lock (the toggle sees false) and restart face detection.
        assertEquals(0, fm.mState);
        assertEquals(Arrays.asList("start", "ae true", "cancel", "ae false", "faces"), events);
    }

    @Test
    public void shutterDoneKeepsATappedAreaUntilResetFocus() {
        prefs.edit().putString("pref_exposurelocking_key", "on").apply();
        fm.mContinuousFocus = false;
        fm.mMeteringMode = 1;
        fm.lockExposure();
        fm.mState = 3;
        // With no tapped area, the end of the shot releases the lock and returns to state 0.
        fm.onShutterDone();
        assertFalse(fm.mAeLocked);
        assertEquals(0, fm.mState);

        fm.setFocusArea(new Rect(0, 0, 100, 100));
        fm.mState = 3;
        // A tapped area keeps its state and focus area past the shot until resetFocus clears them.
        fm.onShutterDone();
        assertEquals(3, fm.mState);
        assertTrue(fm.mFocusAreaSet);
        fm.resetFocus();
        assertEquals(0, fm.mState);
        assertNull(fm.mFocusAreas);
        assertFalse(fm.mFocusAreaSet);
        // The metering area comes back from the metering mode: 1 is the centre fifth.
        assertEquals(new Rect(-200, -200, 200, 200), ((Camera.Area) fm.mMeteringAreas.get(0)).rect);
    }
}
