/*
 * Drives the launched camera screen end to end under Robolectric, with a shadow camera that
 * produces JPEGs, a fixed 360x640dp xhdpi screen and native graphics. Each test launches
 * CameraActivity through StartCamera, takes its PhotoModule, and feeds it synthetic touches, key
 * presses, clicks and sensor events. Touches are dispatched through the activity, the way real
 * input arrives. Main-looper tasks run only when a test advances the clock with idle; idleUntil
 * also sleeps in real time so background saving can finish. Results are read from views,
 * preferences, the shadow camera's parameters and the .jpg files in the storage folder.
 */
package com.solronia.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaActionSound;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.solronia.camera.ui2.HorizonRenderer;
import com.solronia.camera.ui2.PieMenu;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaActionSound;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.time.Duration;

/** The camera screen's controls from the launched camera: pie, areas, dial, icons, sensors, sounds. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = JpegCameraShadow.class)
public class ControlsTest {
    /**
     * Kept so tearDown can wind the activity down even when a test fails midway.
     */
    private ActivityController<CameraActivity> controller;
    private CameraActivity activity;
    /**
     * Shared across touch calls so that every event of one gesture carries the time of its
     * ACTION_DOWN, as MotionEvent expects.
     */
    private long downTime;

    @After
    public void tearDown() {
        if (controller != null) {
            // Pausing, stopping and destroying in order lets the activity release the camera
            // before the next test launches a new one.
            controller.pause().stop().destroy();
        }
    }

    private PhotoModule launch() throws Exception {
        controller = StartCamera.launch(StartCamera.launcherIntent());
        activity = controller.get();
        // The module is fetched through a static accessor, which the tests take to belong to the
        // activity just launched.
        return CameraActivity.getPhotoModule();
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms and runs every task due by then, including
        // delayed long-press and timeout callbacks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void idleUntil(java.util.function.BooleanSupplier done) throws Exception {
        // Runs at most 250 rounds of 20 ms looper time plus 20 ms real sleep, about five seconds
        // of each. It returns quietly on timeout, and the caller's assertions then fail.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++, Thread.sleep(20)) {
            idle(20);
        }
    }

    private static int jpegs() {
        // listFiles returns null when the folder does not exist yet, which counts as no pictures.
        File[] files = new File(CameraStorage.storageDirectory).listFiles((d, n) -> n.endsWith(".jpg"));
        return files == null ? 0 : files.length;
    }

    /** One finger (x2 < 0) or two at the same height, to the activity. */
    private void touch(int action, float x1, float y, float x2) {
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = SystemClock.uptimeMillis();
        }
        // A negative x2 selects one pointer; otherwise pointer 1 sits at x2 on the same y.
        int n = x2 < 0 ? 1 : 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? x1 : x2;
            coords[i].y = y;
        }
        // The event is built with one-pixel precision and zero meta state, buttons, device, edge
        // flags, source and flags. Dispatching it through the activity sends it along the route
        // real input takes, not straight to one view.
        activity.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action,
                n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** A finger held on the middle of the view for the given time. */
    private void press(View v, long ms) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // The view's centre in window coordinates, which is what activity-level dispatch works in.
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        touch(MotionEvent.ACTION_DOWN, x, y, -1);
        // ms decides between a tap (0) and a long press (600 in these tests).
        idle(ms);
        touch(MotionEvent.ACTION_UP, x, y, -1);
        idle(0);
    }

    private static void sense(SensorManager sm, Sensor s, long t, float... values) {
        // t is the event timestamp in nanoseconds, which lets the gyroscope test space two
        // readings 20 ms apart.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(s)
                .setTimestamp(t).setValues(values).build());
    }

    private static Object field(Object o, Class<?> c, String name) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        // Reads a private field, for state such as the pie's disabled flag that has no accessor.
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void shutterLongPressAndMenuKeyOpenThePieWhichRestsWhilePinching() throws Exception {
        PhotoModule module = launch();
        // A long click on the shutter must open the pie and report the click as handled.
        assertTrue(module.captureButton.performLongClick());
        assertTrue(module.pieMenu.isVisible());
        KeyEvent menu = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
        // The menu key toggles the pie: this press closes it and the next one reopens it.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, menu));
        assertFalse(module.pieMenu.isVisible());
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, menu);
        assertTrue(module.pieMenu.isVisible());
        module.pieMenu.setShown(false);

        touch(MotionEvent.ACTION_DOWN, 300, 600, -1);
        // Pointer 1 lands at 420, 120 px right of pointer 0. The move then spreads them to 250 and
        // 470, 220 px apart, which must count as a pinch.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300, 600, 420);
        touch(MotionEvent.ACTION_MOVE, 250, 600, 470);
        assertTrue(module.zoomControl.isVisible());
        // While the pinch runs, the pie is disabled so the held finger cannot open it.
        assertEquals(true, field(module.pieMenu, PieMenu.class, "mDisabled"));
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 250, 600, 470);
        touch(MotionEvent.ACTION_UP, 250, 600, -1);
        // Lifting both fingers hides the zoom control and enables the pie again.
        assertFalse(module.zoomControl.isVisible());
        assertEquals(false, field(module.pieMenu, PieMenu.class, "mDisabled"));
    }

    @Test
    public void shutterMenuAndCameraIdTouchesReachTheirControl() throws Exception {
        PhotoModule module = launch();
        // A 0 ms press is a tap on the shutter, which takes one picture.
        press(module.captureButton, 0);
        idleUntil(() -> jpegs() == 1 && module.cameraState == 0);
        // The extra 400 ms checks that the tap neither takes a second picture nor opens the pie as
        // a long press.
        idle(400);
        assertEquals(1, jpegs());
        assertFalse(module.pieMenu.isVisible());

        // Held for 600 ms, the menu button opens the pie instead.
        press(module.menuButton, 600);
        assertTrue(module.pieMenu.isVisible());
        android.graphics.Rect screen = new android.graphics.Rect(0, 0,
                module.renderOverlay.getWidth(), module.renderOverlay.getHeight());
        for (Object item : module.pieMenu.mItems) {
            // Every pie item's icon must fit within the overlay, so no item is drawn off screen.
            assertTrue(screen.contains(((com.solronia.camera.ui2.PieItem) item).mIcon.getBounds()));
        }
        module.pieMenu.setShown(false);

        press(module.cameraIdIndicator, 0);
        assertTrue(StartCamera.waitForPreview(activity));
        assertEquals(1, module.cameraId);
        // Switching camera reopens the preview on camera 1 without taking another picture.
        assertEquals(1, jpegs());
    }

    @Test
    public void backClosesThePieAndTheMoreSettingsPopupAndTheCameraStays() throws Exception {
        PhotoModule module = launch();
        module.menuButton.performLongClick();
        // Back with the pie open only closes the pie.
        activity.onBackPressed();
        assertFalse(module.pieMenu.isVisible());

        module.menuButton.performClick();
        idle(0);
        View popups = module.rootView.findViewById(com.solronia.snap.R.id.popup_frame);
        assertEquals(View.VISIBLE, popups.getVisibility());
        // The popup keeps its layout's width instead of covering the whole screen.
        assertTrue(module.settingsMenu.moreSettingPopup.getWidth() < popups.getWidth());
        activity.onBackPressed();
        assertEquals(View.GONE, popups.getVisibility());
        // The second back only hides the popup frame; the activity must not finish.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void everySwitchShownInTheMoreSettingsPopupTakesItsOwnTap() throws Exception {
        PhotoModule module = launch();
        module.menuButton.performClick();
        idle(0);
        int tapped = 0;
        android.graphics.Rect seen = new android.graphics.Rect();
        // The popup's switches are spread over four tabs, and each tab is opened before its views
        // are searched.
        for (int tab : new int[] {com.solronia.snap.R.id.tab_camera, com.solronia.snap.R.id.tab_video,
                com.solronia.snap.R.id.tab_hdr, com.solronia.snap.R.id.tab_general}) {
            module.rootView.findViewById(tab).performClick();
            idle(0);
            java.util.ArrayDeque<View> views = new java.util.ArrayDeque<>();
            views.add(module.settingsMenu.moreSettingPopup);
            // Breadth-first walk of the popup's view tree, so switches nested at any depth are
            // reached.
            while (!views.isEmpty()) {
                View v = views.poll();
                if (v instanceof android.view.ViewGroup) {
                    for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                        views.add(((android.view.ViewGroup) v).getChildAt(i));
                    }
                } else if (v instanceof android.widget.Switch && v.isShown() && v.getGlobalVisibleRect(seen)) {
                    boolean was = ((android.widget.Switch) v).isChecked();
                    // The tap goes through the activity to the centre of the switch's screen
                    // rectangle, so it must reach that switch and not a control lying over it.
                    touch(MotionEvent.ACTION_DOWN, seen.exactCenterX(), seen.exactCenterY(), -1);
                    touch(MotionEvent.ACTION_UP, seen.exactCenterX(), seen.exactCenterY(), -1);
                    idle(0);
                    assertNotEquals(was, ((android.widget.Switch) v).isChecked());
                    // A tap on a switch must neither start video recording nor bring up the mode
                    // dial.
                    assertFalse(PhotoModule.isRecording);
                    assertEquals(View.GONE, module.pasmView.getVisibility());
                    tapped++;
                }
            }
        }
        // More than three switches must have been found, so an empty walk cannot pass.
        assertTrue(tapped > 3);
    }

    @Test
    public void backJustAfterATapFocusFinishesTheCamera() throws Exception {
        PhotoModule module = launch();
        // On the 720 px wide screen, x 360 is the middle, on the preview.
        touch(MotionEvent.ACTION_DOWN, 360, 500, -1);
        touch(MotionEvent.ACTION_UP, 360, 500, -1);
        idle(300);
        // The pie is showing after the tap, yet back must still finish the activity, unlike the
        // long-pressed pie in the back test above.
        assertTrue(module.pieMenu.isVisible());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutIsoOrShutterValuesManualModeShowsNeitherLabelAndTheReadoutTogglesThePanel() throws Exception {
        PhotoModule module = launch();
        PasmModeListener dial = new PasmModeListener(module);
        // Tab 3 brings up the manual controls. The shadow camera offers no ISO or shutter values,
        // so both labels stay hidden.
        dial.onTabSelected(3);
        assertEquals(View.VISIBLE, module.manualControls.getVisibility());
        assertEquals(View.GONE, module.isoIcon.getVisibility());
        assertEquals(View.GONE, module.shutterSpeedIcon.getVisibility());
        dial.onTabSelected(0);
        // From tab 0, clicking the exposure readout opens the manual panel and a second click
        // closes it.
        module.exposureStatsFrame.performClick();
        assertEquals(View.VISIBLE, module.manualControls.getVisibility());
        module.exposureStatsFrame.performClick();
        assertEquals(View.GONE, module.manualControls.getVisibility());
    }

    @Test
    public void aSettingThatStopsThePreviewStartsItAgain() throws Exception {
        PhotoModule module = launch();
        // Selecting this preference stops the preview. After 100 ms it must be running again, with
        // the state back at 0 and the shutter enabled.
        module.settingsMenu.onSettingSelected(module.preferenceGroup.findPreference("pref_camera_customicon_key"));
        idle(100);
        assertEquals(0, module.cameraState);
        assertTrue(module.captureButton.isEnabled());
    }

    @Test
    public void gridToggleDrawsThirdsOverThePreviewAndOffRemovesThem() throws Exception {
        PhotoModule module = launch();
        View overlay = module.renderOverlay;
        Bitmap shot = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
        for (String grid : new String[] {"on", "off"}) {
            // Each execute flips the grid, so the first pass turns it on and the second turns it
            // off.
            new GridToggleAction(module.settingsMenu).execute();
            idle(100);
            // Clearing to transparent before each draw keeps the first pass's lines out of the
            // second check.
            shot.eraseColor(0);
            overlay.draw(new Canvas(shot));
            // A pixel on the first vertical third line and one on the lower horizontal third line
            // must both be painted only while the grid is on. The message names the pass that
            // failed.
            assertEquals(grid, "on".equals(grid), shot.getPixel(shot.getWidth() / 3, 10) != 0
                    && shot.getPixel(10, shot.getHeight() * 2 / 3) != 0);
        }
    }

    @Test
    public void areaIconsShowTheBoxesWhoseMovesReachTheCamera() throws Exception {
        PhotoModule module = launch();
        Camera camera = (Camera) module.cameraProxy.getPreviewData();
        ShadowCamera.ShadowParameters sp = Shadow.extract(camera.getParameters());
        // Allowing one focus area and one metering area, then handing the parameters back to the
        // focus manager, lets it use both boxes.
        sp.setMaxNumFocusAreas(1);
        sp.setMaxNumMeteringAreas(1);
        module.focusManager.setParameters(module.cameraParameters);
        module.focusAreaIcon.performClick();
        module.meteringAreaIcon.performClick();
        idle(0);
        assertTrue(module.focusAreaView.isVisible());
        assertTrue(module.meteringAreaView.isVisible());

        int[] at = new int[2];
        module.renderOverlay.getLocationInWindow(at);
        int w = module.renderOverlay.getWidth(), h = module.renderOverlay.getHeight();
        // The focus box sits in the middle: drag it up and left.
        touch(MotionEvent.ACTION_DOWN, at[0] + w / 2, at[1] + h / 2, -1);
        touch(MotionEvent.ACTION_MOVE, at[0] + w / 2 - 100, at[1] + h / 2 - 150, -1);
        touch(MotionEvent.ACTION_UP, at[0] + w / 2 - 100, at[1] + h / 2 - 150, -1);
        idle(0);
        String focus = camera.getParameters().get("focus-areas");
        // Camera areas are written as (left,top,right,bottom,weight), so after the drag the string
        // must begin with a negative left edge. The string itself is the failure message.
        assertTrue(focus, focus.startsWith("(-"));
        // The metering box is the middle half: pull its top left corner out.
        String before = camera.getParameters().get("metering-areas");
        touch(MotionEvent.ACTION_DOWN, at[0] + w / 4, at[1] + h / 4, -1);
        touch(MotionEvent.ACTION_MOVE, at[0] + w / 4 - 60, at[1] + h / 4 - 60, -1);
        touch(MotionEvent.ACTION_UP, at[0] + w / 4 - 60, at[1] + h / 4 - 60, -1);
        String metering = camera.getParameters().get("metering-areas");
        // Moving the corner 60 px on each axis must change the metering string the camera holds.
        assertNotEquals(before, metering);
        // A later settings change keeps the box's metering area.
        module.scheduleSettingsUpdate(4);
        assertEquals(metering, camera.getParameters().get("metering-areas"));
        // The focus box turned off takes its area off the camera.
        module.focusAreaIcon.performClick();
        assertEquals("(0,0,0,0,0)", camera.getParameters().get("focus-areas"));
        // The focus manager's own flag must drop the area as well as the camera parameter.
        assertFalse(module.focusManager.mFocusAreaSet);
    }

    @Test
    public void turningTheModeDialVibratesTitlesThenStoresAndAppliesTheMode() throws Exception {
        PhotoModule module = launch();
        module.modeButton.performClick();
        idle(0);
        assertEquals(View.VISIBLE, module.pasmView.getVisibility());
        int[] at = new int[2];
        module.pasmView.getLocationInWindow(at);
        // r starts as the dial's radius, taken from its width, and cx, cy are its centre in window
        // coordinates.
        float r = module.pasmView.getWidth() / 2f, cx = at[0] + r, cy = at[1] + r;
        // Touches run at 70% of the radius so they stay inside the dial.
        r *= 0.7f;
        // From 80 degrees before the bottom to 82 after it: six items on, to HDR.
        for (int a = -80; a <= 82; a += 9) {
            double rad = Math.toRadians(Math.min(a, 82));
            touch(a == -80 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE,
                    cx + r * (float) Math.sin(rad), cy + r * (float) Math.cos(rad), -1);
        }
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // The shadow vibrator reports the length of the last vibration, which must be 15 ms.
        assertEquals(15, shadowOf(vibrator).getMilliseconds());
        // While the finger is still down, the hint label names the mode under it.
        assertEquals("HDR", module.hintLabel.getText().toString());
        touch(MotionEvent.ACTION_UP, cx + r * (float) Math.sin(Math.toRadians(82)),
                cy + r * (float) Math.cos(Math.toRadians(82)), -1);
        idle(300);
        // Only after release and 300 ms is the mode stored as "6", with HDR on and the hint
        // hidden.
        assertEquals("6", module.preferences.getString("pref_pasm_key", null));
        assertEquals("on", module.preferences.getString("pref_camera_hdr_key", null));
        assertEquals(View.VISIBLE, module.hdrIndicator.getVisibility());
        assertEquals(View.GONE, module.hintLabel.getVisibility());

        // A long press on the dial's centre opens the pie.
        touch(MotionEvent.ACTION_DOWN, cx, cy, -1);
        idle(600);
        touch(MotionEvent.ACTION_UP, cx, cy, -1);
        assertTrue(module.pieMenu.isVisible());
    }

    @Test
    public void dialScenesApplyTheirSceneAndLeavingHdrTakesOneFrame() throws Exception {
        PhotoModule module = launch();
        module.cameraParameters.set("scene-mode-values", "auto,flowers,landscape,night,portrait,sports");
        // Rebuilding the menu picks up the new scene list from the parameters.
        module.buildSettingsMenu();
        PasmModeListener dial = new PasmModeListener(module);
        // Tab 10 applies the portrait scene. Going from tab 6 to tab 0 leaves HDR.
        dial.onTabSelected(10);
        assertEquals("portrait", module.preferences.getString("pref_camera_scenemode_key", null));
        dial.onTabSelected(6);
        dial.onTabSelected(0);
        module.captureButton.performClick();
        // After leaving HDR the shutter takes a single normal frame, so exactly one JPEG is
        // written.
        assertFalse(module.hdrCapture);
        idleUntil(() -> jpegs() > 0 && module.cameraState == 0);
        assertEquals(1, jpegs());
    }

    @Test
    public void exposureReadoutShowsIsoAndShutterAndKeepsTheCamera() throws Exception {
        PhotoModule module = launch();
        Object camera = module.cameraProxy.getPreviewData();
        // Only the second reading must show. Its 0.8 appears as 1.25s, the reciprocal, and the
        // text must be opaque red.
        new OrientationListener(module).onExposure(400, 50f, 2);
        new OrientationListener(module).onExposure(800, 0.8f, 0);
        idle(0);
        assertEquals("ISO 800\n1.25s", module.exposureStatsText.getText().toString());
        assertEquals(0xFFFF0000, module.exposureStatsText.getCurrentTextColor());
        assertEquals(0, module.cameraId);
        // The exposure update must not reopen or switch the camera: the same id and the same
        // camera object.
        assertSame(camera, module.cameraProxy.getPreviewData());
    }

    @Test
    public void indicatorIconsCycleFlashResetTimerAndSwitchCamera() throws Exception {
        PhotoModule module = launch();
        Camera camera = (Camera) module.cameraProxy.getPreviewData();
        ListPreference flash = module.preferenceGroup.findPreference("pref_camera_flashmode_key");
        flash.setValue("off");
        // Flash cycles from off to auto to on, and each click reaches the camera parameters at
        // once.
        module.flashIndicator.performClick();
        assertEquals("auto", camera.getParameters().getFlashMode());
        module.flashIndicator.performClick();
        assertEquals("on", camera.getParameters().getFlashMode());

        module.preferenceGroup.findPreference("pref_camera_timer_key").setValue("3");
        module.scheduleSettingsUpdate(4);
        // A nonzero timer shows its indicator after the settings update.
        assertEquals(View.VISIBLE, module.timerIndicator.getVisibility());
        // Clicking the indicator resets the timer to "0" and hides it.
        module.timerIndicator.performClick();
        assertEquals("0", module.preferences.getString("pref_camera_timer_key", null));
        assertEquals(View.GONE, module.timerIndicator.getVisibility());

        module.cameraIdIndicator.performClick();
        idle(0);
        assertTrue(StartCamera.waitForPreview(activity));
        assertEquals(1, module.cameraId);
        // The shadow confirms camera 1 was actually opened, not only that the module's id changed.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void steadyShotWaitsForStillnessAndTheHorizonFollowsGravity() throws Exception {
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Sensors are added before launch so the activity finds them when it registers its
        // listeners.
        shadowOf(sm).addSensor(gyro);
        shadowOf(sm).addSensor(accel);
        PhotoModule module = launch();
        module.preferences.edit().putString("pref_camera_stable_key", "on")
                .putString("pref_camera_horizon_key", "on").apply();
        module.scheduleSettingsUpdate(4);
        idle(0);
        assertTrue(module.motionIndicator.isVisible());
        assertTrue(module.horizonView.isVisible());

        module.captureButton.performClick();
        // With steady shot on, the click arms the capture trigger (state 5) instead of shooting.
        assertEquals(5, module.captureTrigger.state);
        // A rate of 1 rad/s on every axis reads as 10 on the indicator and is not steady, so no
        // capture time is set.
        sense(sm, gyro, 1_000_000_000L, 1, 1, 1);
        assertEquals(10, module.motionIndicator.rateX);
        assertFalse(module.motionIndicator.steady);
        assertEquals(0, module.captureTimeMillis);
        // 20 ms later all rates are zero, which counts as steady and lets the waiting capture go
        // ahead.
        sense(sm, gyro, 1_020_000_000L, 0, 0, 0);
        assertTrue(module.motionIndicator.steady);
        idleUntil(() -> jpegs() > 0 && module.cameraState == 0);
        assertEquals(1, jpegs());

        assertTrue(shadowOf(sm).hasListener(activity, accel));
        // Gravity mostly along y with 1 on x tips the device slightly, so the horizon tilt must
        // move off zero.
        sense(sm, accel, 1_000_000_000L, 1, 9.7f, 0);
        assertNotEquals(0f, (float) field(module.horizonView, HorizonRenderer.class, "tilt"), 0f);
    }

    @Test
    public void silentShutterMutesTheCameraAndTheClickUntilTurnedOff() throws Exception {
        PhotoModule module = launch();
        Camera camera = (Camera) module.cameraProxy.getPreviewData();
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.canDisableShutterSound = true;
        // Camera 0 reports that its shutter sound can be turned off.
        ShadowCamera.addCameraInfo(0, info);
        module.preferences.edit().putString("pref_camera_silent_key", "on")
                .putString("pref_camera_lgcam_key", "1").apply();
        module.scheduleSettingsUpdate(4);
        module.captureButton.performClick();
        idleUntil(() -> jpegs() == 1 && module.cameraState == 0);
        assertTrue(activity.isSilent);
        // The camera's own shutter sound is off and no click was played.
        assertFalse(shadowOf(camera).isShutterSoundEnabled());
        assertEquals(0, ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK));

        module.preferences.edit().putString("pref_camera_silent_key", "off").apply();
        module.scheduleSettingsUpdate(4);
        module.captureButton.performClick();
        idleUntil(() -> jpegs() == 2 && module.cameraState == 0);
        assertTrue(shadowOf(camera).isShutterSoundEnabled());
        // With silent off, the next picture re-enables the camera sound and plays exactly one
        // click.
        assertEquals(1, ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK));
    }

    @Test
    public void screenStaysOnAwhileAndFullBrightnessFollowsItsSetting() throws Exception {
        PhotoModule module = launch();
        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        assertTrue((activity.getWindow().getAttributes().flags & keepOn) != 0);
        // 121 s of looper time must pass the keep-on timeout, which clears the flag.
        idle(121000);
        assertEquals(0, activity.getWindow().getAttributes().flags & keepOn);
        activity.onUserInteraction();
        // Any user interaction sets the flag again.
        assertTrue((activity.getWindow().getAttributes().flags & keepOn) != 0);

        module.preferences.edit().putString("pref_camera_full_brightness_key", "on").apply();
        module.scheduleSettingsUpdate(4);
        idle(0);
        // 1 forces full brightness.
        assertEquals(1f, activity.getWindow().getAttributes().screenBrightness, 0f);
        module.preferences.edit().putString("pref_camera_full_brightness_key", "off").apply();
        module.scheduleSettingsUpdate(4);
        idle(0);
        // -1 is the window's "no override" value, which hands brightness back to the system.
        assertEquals(-1f, activity.getWindow().getAttributes().screenBrightness, 0f);
    }
}
