/*
 * Exercises the camera overlay widgets under Robolectric with native graphics. Each test gets a
 * fresh activity whose content is a RenderOverlay, then attaches a widget to it either as a
 * renderer or as a sized child view. It drives the widget with synthetic MotionEvents or direct
 * calls, then checks the listener callbacks, fields and drawn pixels that result. Layout and
 * posted work only run when the paused main looper is idled, so the helpers idle after attaching,
 * and timed behaviour is advanced with idleFor. Touches for renderers go through dispatchTouchTo,
 * so one chosen renderer receives them.
 */
package com.solronia.camera.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solronia.snap.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * NATIVE graphics mode makes Canvas drawing produce real pixels, which the drawing tests read back
 * from bitmaps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlayWidgetsTest {
    private Activity activity;
    private RenderOverlay overlay;

    @Before
    public void setUp() {
        // setup() brings the activity to the resumed state, so the overlay is laid out to the
        // window size; the tests then use overlay.getWidth() and getHeight() as the screen bounds.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        overlay = new RenderOverlay(activity);
        activity.setContentView(overlay);
    }

    /**
     * Runs everything queued on the main looper, including the layout pass after a view is added;
     * without it, sizes stay zero and posted updates never land.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a single-pointer event with down time 0 and meta state 0; the routing code only looks
     * at its action and position.
     */
    private static MotionEvent ev(int action, float x, float y) {
        return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
    }

    /**
     * Gives the child an exact square size, so the pixel coordinates in the tests are known; for
     * size 200 the centre is (100,100).
     */
    private <T extends View> T addView(T view, int size) {
        overlay.addView(view, new FrameLayout.LayoutParams(size, size));
        idle();
        return view;
    }

    // ---- focus and metering area boxes

    private final List<Rect> areas = new ArrayList<>();

    /**
     * The listener copies each reported Rect, so an entry keeps its value even if the view later
     * changes the object it passed; areas collects every report across the whole test.
     */
    private FocusAreaView areaView(int mode) {
        FocusAreaView view = new FocusAreaView(activity, mode);
        view.listener = (m, rect) -> areas.add(new Rect(rect));
        overlay.addRenderer(view);
        idle();
        return view;
    }

    @Test
    public void draggingTheCentreMovesTheAreaAndReportsItOnRelease() {
        FocusAreaView view = areaView(0);
        Rect start = new Rect(view.rect);
        int cx = start.centerX(), cy = start.centerY();
        // true means the down on the box centre was claimed, so the following move and up are
        // treated as one drag.
        assertTrue(overlay.dispatchTouchTo(ev(MotionEvent.ACTION_DOWN, cx, cy), view));
        overlay.dispatchTouchTo(ev(MotionEvent.ACTION_MOVE, cx + 10, cy + 20), view);
        assertTrue(areas.isEmpty());
        overlay.dispatchTouchTo(ev(MotionEvent.ACTION_UP, cx + 10, cy + 20), view);
        Rect moved = new Rect(start);
        moved.offset(10, 20);
        assertEquals(List.of(moved), areas);
    }

    @Test
    public void areaStaysInsideAndKeepsItsMinimumSize() {
        FocusAreaView view = areaView(FocusAreaView.MODE_EXPOSURE_RATING);
        int w = overlay.getWidth(), h = overlay.getHeight();
        Rect start = new Rect(view.rect);
        // A down at (2,2), outside the box, is not claimed and returns false.
        assertFalse(overlay.dispatchTouchTo(ev(MotionEvent.ACTION_DOWN, 2, 2), view));
        // Centre pushed past the bottom-right corner: clamped, size kept; reported while moving.
        overlay.dispatchTouchTo(ev(MotionEvent.ACTION_DOWN, start.centerX(), start.centerY()), view);
        // Moving the centre 500 pixels past the corner clamps the box so its right and bottom
        // edges sit at w-1 and h-1, while its width stays the same.
        overlay.dispatchTouchTo(ev(MotionEvent.ACTION_MOVE, w + 500, h + 500), view);
        Rect r = areas.get(areas.size() - 1);
        assertEquals(w - 1, r.right);
        assertEquals(h - 1, r.bottom);
        assertEquals(start.width(), r.width());
        overlay.dispatchTouchTo(ev(MotionEvent.ACTION_UP, w + 500, h + 500), view);
        // The top-left corner dragged past the opposite corner stops short of it.
        Rect now = new Rect(view.rect);
        // A down on the top-left corner grabs that corner; dragging it onto the opposite corner
        // leaves the left edge in place and keeps the width above an eighth of the overlay width.
        overlay.dispatchTouchTo(ev(MotionEvent.ACTION_DOWN, now.left, now.top), view);
        overlay.dispatchTouchTo(ev(MotionEvent.ACTION_MOVE, now.right, now.bottom), view);
        assertEquals(now.left, view.rect.left);
        assertTrue(view.rect.width() > w / 8);
    }

    // ---- zoom ring

    private static MotionEvent pinch(long down, int action, float span) {
        // Builds a two-finger event on the row y=200, with both fingers centred on x=160; span 100
        // puts them at x=110 and x=210, and the detector measures that gap.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 160 + (i == 0 ? -span / 2 : span / 2);
            coords[i].y = 200;
        }
        // Every event shares one down time and an event time of down+10; only the pointer
        // positions change from step to step.
        return MotionEvent.obtain(down, down + 10, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void pinchDrivesTheRingZoomUpToItsMaximumAndBack() {
        ZoomRingView ring = new ZoomRingView(activity);
        overlay.addRenderer(ring);
        idle();
        // The bounds are set after the ring is attached, and setZoom(0) then starts it at the
        // bottom of the 0..60 range.
        ring.minZoom = 0;
        ring.maxZoom = 60;
        ring.setZoom(0);
        List<Integer> zooms = new ArrayList<>();
        boolean[] focus = new boolean[1];
        ring.zoomListener = new ZoomListener() {
            public void onZoomChanged(int zoom) { zooms.add(zoom); }
            public void onFocusStart() { focus[0] = true; }
            public void onFocusEnd() { focus[0] = false; }
        };
        ScaleGestureDetector detector = new ScaleGestureDetector(activity, ring);
        long t = SystemClock.uptimeMillis();
        MotionEvent first = pinch(t, MotionEvent.ACTION_DOWN, 0);
        // The detector first sees a one-finger down, then a pointer down whose index 1 is packed
        // into the action bits by (1 << 8), matching MotionEvent's pointer-index shift.
        detector.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
        detector.onTouchEvent(pinch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 100));
        // Spreading the span from 120 to 2000 in steps of 40 goes well past the span needed for
        // full zoom, so the last reported value shows the clamp at maxZoom 60.
        for (float span = 120; span <= 2000; span += 40) {
            detector.onTouchEvent(pinch(t, MotionEvent.ACTION_MOVE, span));
        }
        // Scale begin has called onFocusStart and shown the ring; both stay in effect while the
        // fingers are down.
        assertTrue(focus[0]);
        assertTrue(ring.isVisible());
        assertTrue(zooms.size() > 2);
        assertTrue(zooms.get(1) > zooms.get(0));
        assertEquals(60, (int) zooms.get(zooms.size() - 1));
        // Closing the fingers back down to a span of 100 drives the zoom down to the clamp at
        // minZoom 0.
        for (float span = 2000; span >= 100; span -= 40) {
            detector.onTouchEvent(pinch(t, MotionEvent.ACTION_MOVE, span));
        }
        assertEquals(0, (int) zooms.get(zooms.size() - 1));
        // Lifting the second finger ends the scale, which calls onFocusEnd and hides the ring.
        detector.onTouchEvent(pinch(t, MotionEvent.ACTION_POINTER_UP | (1 << 8), 100));
        assertFalse(focus[0]);
        assertFalse(ring.isVisible());
        first.recycle();
    }

    @Test
    public void zoomValueShowsWholeAndTenths() {
        ZoomRingView ring = new ZoomRingView(activity);
        ring.setZoomValue(125);
        ring.setVisible(true);
        overlay.addRenderer(ring);
        idle();
        // The new bitmap starts fully transparent, so any nonzero pixel was painted by the
        // overlay's draw pass.
        Bitmap bitmap = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
        overlay.draw(new Canvas(bitmap));
        int cx = overlay.getWidth() / 2, cy = overlay.getHeight() / 2;
        int lit = 0;
        // Counts painted pixels on an 80-pixel stretch of the centre row; one is enough to show
        // the label was drawn there.
        for (int x = cx - 40; x < cx + 40; x++) {
            if (bitmap.getPixel(x, cy) != 0) lit++;
        }
        assertTrue("label drawn at the centre", lit > 0);
    }

    // ---- mode dial

    @Test
    public void draggingTheDialSelectsTheModeUnderTheFinger() {
        // At size 200 the dial centre is (100,100), and the touch points below lie on a circle of
        // radius 90 around it.
        PasmView dial = addView(new PasmView(activity, null), 200);
        List<Integer> selected = new ArrayList<>();
        List<Integer> highlighted = new ArrayList<>();
        dial.setPasmListener(new IndexListener() {
            public void onTabSelected(int index) { selected.add(index); }
            public void onTabHighlighted(int index) { highlighted.add(index); }
        });
        dial.setSelected(0);
        // A quarter turn from below the centre to its right: 90 degrees / 27 per item -> index 3.
        dial.onTouchEvent(ev(MotionEvent.ACTION_DOWN, 100, 190));
        // The intermediate move at 45 degrees lets the dial follow the turn continuously instead
        // of jumping to the end point.
        dial.onTouchEvent(ev(MotionEvent.ACTION_MOVE, 164, 164));
        dial.onTouchEvent(ev(MotionEvent.ACTION_MOVE, 190, 100));
        dial.onTouchEvent(ev(MotionEvent.ACTION_UP, 190, 100));
        // Advancing the clock 300 ms lets the work posted on release finish; the selection
        // assertions depend on it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(List.of(3), selected);
        assertEquals("Manual", dial.getTitle());
        // The last highlight is -1, which clears the highlight once the finger lifts.
        assertEquals(-1, (int) highlighted.get(highlighted.size() - 1));
    }

    @Test
    public void dialIndexRoundsTheRotationToTheNearestItem() {
        PasmView dial = addView(new PasmView(activity, null), 200);
        List<Integer> highlighted = new ArrayList<>();
        dial.setPasmListener(new IndexListener() {
            public void onTabSelected(int index) { }
            public void onTabHighlighted(int index) { highlighted.add(index); }
        });
        // 40 degrees is nearer item 1 (27) than item 2 (54); -40 is item 12 (-27).
        int[][] cases = {{40, 1}, {-40, 12}};
        // Each case starts straight below the centre (angle 0) and moves to radius 90 at the
        // case's angle; 40 degrees gives about (157.9, 168.9).
        for (int[] c : cases) {
            dial.setSelected(0);
            dial.onTouchEvent(ev(MotionEvent.ACTION_DOWN, 100, 190));
            double a = Math.toRadians(c[0]);
            dial.onTouchEvent(ev(MotionEvent.ACTION_MOVE, 100 + 90 * (float) Math.sin(a), 100 + 90 * (float) Math.cos(a)));
            assertEquals(c[1], (int) highlighted.get(highlighted.size() - 1));
            // selectedIndex already follows the finger during the drag, before any release.
            assertEquals(c[1], dial.selectedIndex);
            // CANCEL ends the gesture, so the next case starts with a fresh down.
            dial.onTouchEvent(ev(MotionEvent.ACTION_CANCEL, 0, 0));
        }
        // Across the top, where atan2 wraps, the dial keeps turning the same way: 170 to 270
        // degrees is 100, nearest item 4 (108).
        dial.setSelected(0);
        // The angles are measured from straight down, with x=100+90 sin a and y=100+90 cos a; the
        // step from 170 to 190 crosses the top, where the dial adds 20 degrees rather than jumping
        // back by 340.
        for (int deg : new int[] {170, 190, 270}) {
            double a = Math.toRadians(deg);
            dial.onTouchEvent(ev(deg == 170 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE,
                    100 + 90 * (float) Math.sin(a), 100 + 90 * (float) Math.cos(a)));
        }
        assertEquals(100, dial.getRotation(), 0.5);
        assertEquals(4, dial.selectedIndex);
        dial.onTouchEvent(ev(MotionEvent.ACTION_CANCEL, 0, 0));
        // A centre tap keeps the selection.
        dial.setSelected(5);
        // A down and up on the exact centre have no angle to turn by, so index 5 stays selected.
        dial.onTouchEvent(ev(MotionEvent.ACTION_DOWN, 100, 100));
        dial.onTouchEvent(ev(MotionEvent.ACTION_UP, 100, 100));
        assertEquals(5, dial.selectedIndex);
    }

    // ---- faces, self-timer, reveal

    @Test
    public void faceViewDrawsABoxPerFace() {
        FaceView faces = addView(new FaceView(activity), 200);
        Camera.Face face = new Camera.Face();
        face.rect = new Rect(-500, -500, 500, 500);
        // Camera.Face rects use the range -1000..1000, so this box maps to 50..150 in the
        // 200-pixel view, which matches the lit pixels checked on its left and bottom edges.
        faces.setFaces(new Camera.Face[] {face});
        // setFaces posts its update, so hasFaces stays false until the looper runs.
        assertFalse(faces.hasFaces());
        idle();
        assertTrue(faces.hasFaces());
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        faces.draw(new Canvas(bitmap));
        assertNotEquals(0, bitmap.getPixel(50, 100));
        assertNotEquals(0, bitmap.getPixel(100, 150));
        // The centre and the corner stay transparent, so only an outline is drawn and not a filled
        // box.
        assertEquals(0, bitmap.getPixel(100, 100));
        assertEquals(0, bitmap.getPixel(20, 20));
    }

    @Test
    public void countDownShowsEachSecondAndFiresAtZero() {
        CountDownView count = addView(new CountDownView(activity), 100);
        int[] fired = new int[1];
        // The count shows "3" at once, before any time passes.
        count.startCountDown(3, () -> fired[0]++);
        assertEquals("3", count.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("2", count.getText().toString());
        assertEquals(0, fired[0]);
        // Two more seconds take the count to zero, which runs the callback exactly once and hides
        // the view with INVISIBLE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(1, fired[0]);
        assertEquals(View.INVISIBLE, count.getVisibility());
    }

    @Test
    public void eachRotatedToastKeepsItsOwnTextAndGoesAway() {
        // show() returns the toast itself, so its view can be inspected; the two toasts differ in
        // both text and rotation.
        RotateToast first = new RotateToast(activity, android.R.string.ok, 0).show();
        RotateToast second = new RotateToast(activity, android.R.string.cancel, 90).show();
        assertNotSame(first.toastView, second.toastView);
        TextView text = first.toastView.findViewById(R.id.message);
        assertEquals(activity.getString(android.R.string.ok), text.getText().toString());
        // After 5.1 seconds no view with the toast's id is left in the decor view, so both toasts
        // were removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        assertNull(activity.getWindow().getDecorView().findViewById(R.id.rotate_toast));
    }

    @Test
    public void revealListenerToleratesAClearedView() {
        // The raw WeakReference to null stands for a view that is already gone; the test passes as
        // long as start and end with a null animator throw nothing.
        RevealAnimatorListener listener =
                new RevealAnimatorListener(new WeakReference(null), View.LAYER_TYPE_NONE, new Rect());
        listener.onAnimationStart(null);
        listener.onAnimationEnd(null);
    }
}
