/*
 * Builds a CameraActivity window whose content is a recording view under a RenderOverlay plus a 60
 * by 60 view at the top left, then feeds MotionEvents straight into GestureController. The
 * controller decides per gesture whether touches reach the views below or are taken by the pie
 * menu, the exposure box or the zoom ring; when it takes a gesture the views already began, they
 * get ACTION_CANCEL. Time is advanced on the main looper, so the held-press path runs only once
 * the tap timeout has passed.
 */
package com.solronia.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.FrameLayout;

import com.solronia.camera.ui2.FocusAreaView;
import com.solronia.camera.ui2.PieMenu;
import com.solronia.camera.ui2.RenderOverlay;
import com.solronia.camera.ui2.ZoomListener;
import com.solronia.camera.ui2.ZoomRingView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GestureControllerTest {
    /** Stands for the activity's own views under the overlay. */
    static final class Recorder extends View {
        /**
         * Masked actions in arrival order; tests compare this list to see which events passed
         * through and whether a cancel followed.
         */
        final List<Integer> actions = new ArrayList<>();

        Recorder(Context context) {
            super(context);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            actions.add(event.getActionMasked());
            // Consuming every event keeps the rest of each gesture coming to this view.
            return true;
        }
    }

    private Recorder recorder;
    private View button;
    private PieMenu pie;
    private FocusAreaView metering;
    private ZoomRingView ring;
    private GestureController gestures;
    private final List<Rect> areas = new ArrayList<>();
    private final List<Integer> zooms = new ArrayList<>();
    private long downTime;

    @Before
    public void setUp() {
        // Only visible() is driven on the controller, and the window gets the test's own view tree
        // instead of the activity's layout.
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class);
        CameraActivity activity = controller.get();
        // A window feature has to be requested before setContentView.
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        FrameLayout root = new FrameLayout(activity);
        recorder = new Recorder(activity);
        root.addView(recorder);
        RenderOverlay overlay = new RenderOverlay(activity);
        root.addView(overlay);
        button = new View(activity);
        root.addView(button, new FrameLayout.LayoutParams(60, 60));
        activity.setContentView(root);
        controller.visible();
        // Runs the pending layout so the overlay has a size and window position before the tests
        // read them.
        shadowOf(Looper.getMainLooper()).idle();

        pie = new PieMenu(activity);
        overlay.addRenderer(pie);
        FocusAreaView focus = new FocusAreaView(activity, 0);
        focus.setVisible(false);
        overlay.addRenderer(focus);
        metering = new FocusAreaView(activity, FocusAreaView.MODE_EXPOSURE_RATING);
        // Stores a copy of each rect the box reports as it moves; the last one is what the box
        // test checks.
        metering.listener = (mode, rect) -> areas.add(new Rect(rect));
        overlay.addRenderer(metering);
        ring = new ZoomRingView(activity);
        // A maximum of 60 gives the pinch room to move the ring above 0.
        ring.maxZoom = 60;
        ring.zoomListener = new ZoomListener() {
            public void onZoomChanged(int zoom) { zooms.add(zoom); }
            public void onFocusStart() { }
            public void onFocusEnd() { }
        };
        overlay.addRenderer(ring);
        ring.setZoom(0);
        gestures = new GestureController(activity, null, ring, pie, focus, metering);
        // Set after construction; the tests read the overlay's size and window position through
        // this field.
        gestures.overlay = overlay;
        // Every event in a test shares this down time.
        downTime = SystemClock.uptimeMillis();
    }

    private boolean touch(int action, float x, float y) {
        // Each event carries the current uptime as its event time; the result says whether the
        // controller consumed it.
        return gestures.dispatchTouch(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    private void waitPastTapTimeout() {
        // Idles 20 ms past the tap timeout, so whatever the controller scheduled for it, such as
        // opening the pie on a held press, has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + 20));
    }

    /** A point inside the screen but off the metering box (middle half of the overlay). */
    private float[] freePoint() {
        return new float[] {160, 460};
    }

    @Test
    public void heldPressOpensThePieAtTheFingerAndCancelsTheViews() {
        float[] p = freePoint();
        touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
        // A press alone opens nothing until the tap timeout passes.
        assertFalse(pie.isVisible());
        waitPastTapTimeout();
        assertTrue(pie.isVisible());
        // Opening the pie cancels the gesture the views had begun.
        assertEquals(List.of(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_CANCEL), recorder.actions);
        assertTrue(touch(MotionEvent.ACTION_MOVE, p[0], p[1] - 5));
        // Once the pie is open, moves are consumed and no longer reach the views.
        assertEquals(2, recorder.actions.size());
    }

    @Test
    public void tapReachesTheViewsAndOpensNothing() {
        float[] p = freePoint();
        touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
        // The up comes before the timeout, so the press counts as a tap and both events pass
        // through.
        touch(MotionEvent.ACTION_UP, p[0], p[1]);
        waitPastTapTimeout();
        assertFalse(pie.isVisible());
        assertEquals(List.of(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP), recorder.actions);
    }

    @Test
    public void visibleAreaBoxTakesItsTouchesAndReportsTheMove() {
        int w = gestures.overlay.getWidth(), h = gestures.overlay.getHeight();
        // An exposure box starts as the middle half of the overlay.
        Rect start = new Rect(w / 4, h / 4, w * 3 / 4, h * 3 / 4);
        // The box is placed in overlay coordinates while events are in window coordinates, so the
        // overlay's window Y is added.
        touch(MotionEvent.ACTION_DOWN, start.centerX(), start.centerY() + overlayTop());
        touch(MotionEvent.ACTION_MOVE, start.centerX() + 10, start.centerY() + overlayTop());
        touch(MotionEvent.ACTION_UP, start.centerX() + 10, start.centerY() + overlayTop());
        waitPastTapTimeout();
        // The box takes the whole gesture; nothing reaches the views and no pie opens.
        assertTrue(recorder.actions.isEmpty());
        assertFalse(pie.isVisible());
        Rect moved = areas.get(areas.size() - 1);
        assertEquals(start.left + 10, moved.left);
        assertEquals(start.right + 10, moved.right);
        // A 10 pixel move across shifts left and right by 10 and leaves the top where it was.
        assertEquals(start.top, moved.top);
    }

    private int overlayTop() {
        return gestures.overlay.getWindowPositionY();
    }

    @Test
    public void swipeStaysWithTheViewsWhileAnotherDragOpensThePie() {
        float[] p = freePoint();
        touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
        // A mostly sideways move of 60 pixels stays with the views and keeps the pie shut even
        // after the timeout.
        touch(MotionEvent.ACTION_MOVE, p[0] + 60, p[1] - 5);
        waitPastTapTimeout();
        assertFalse(pie.isVisible());
        assertEquals(List.of(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE), recorder.actions);
        touch(MotionEvent.ACTION_UP, p[0] + 60, p[1] - 5);

        recorder.actions.clear();
        touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
        // A mostly upward move of 60 pixels opens the pie at once, with no timeout, and cancels
        // the views.
        touch(MotionEvent.ACTION_MOVE, p[0] + 5, p[1] - 60);
        assertTrue(pie.isVisible());
        assertEquals(List.of(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_CANCEL), recorder.actions);
    }

    @Test
    public void affectedViewsAndADisabledControllerPassTouchesOn() {
        gestures.addAffectedView(button);
        // This point lies inside the 60 by 60 view registered as affected, so a held press opens
        // no pie.
        touch(MotionEvent.ACTION_DOWN, 10, 10 + overlayTop());
        waitPastTapTimeout();
        assertFalse(pie.isVisible());
        touch(MotionEvent.ACTION_UP, 10, 10 + overlayTop());
        // Disabled, the controller lets even a held press at a free point through.
        gestures.setEnabled(false);
        float[] p = freePoint();
        touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
        waitPastTapTimeout();
        assertFalse(pie.isVisible());
        // The down and up of the first press and the down of the second all reached the views.
        assertEquals(3, recorder.actions.size());
    }

    @Test
    public void pinchDrivesTheZoomRingAndCancelsTheViews() {
        long t = downTime;
        touch(MotionEvent.ACTION_DOWN, 100, 460);
        // The second finger comes down as pointer index 1, shifted into the action by 8 bits, with
        // the fingers 300 apart.
        gestures.dispatchTouch(twoFingers(t, MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 300));
        // Spans from 340 to 900 in steps of 40: fifteen moves that spread the fingers apart.
        for (float span = 340; span <= 900; span += 40) {
            gestures.dispatchTouch(twoFingers(t, MotionEvent.ACTION_MOVE, span));
        }
        // The controller is in state 2 during this pinch, and the zoom listener saw several
        // changes ending above 0.
        assertEquals(2, gestures.state);
        assertTrue(zooms.size() > 1);
        assertTrue(zooms.get(zooms.size() - 1) > 0);
        waitPastTapTimeout();
        assertFalse(pie.isVisible());
        // The pinch cancels the views' gesture, and no pie opens once the timeout passes.
        assertEquals(MotionEvent.ACTION_CANCEL, (int) recorder.actions.get(recorder.actions.size() - 1));
    }

    private static MotionEvent twoFingers(long down, int action, float span) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // The fingers sit symmetrically about x = 160 at y = 460; a span of 300 puts them at
            // 10 and 310.
            coords[i].x = 160 + (i == 0 ? -span / 2 : span / 2);
            coords[i].y = 460;
        }
        // Two pointers with no meta or button state, precision 1, and zero device id, edge flags,
        // source and flags.
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
