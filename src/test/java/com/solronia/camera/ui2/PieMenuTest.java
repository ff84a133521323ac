/*
 * Drives PieMenu as a renderer on a RenderOverlay. setUp gives it four plain items whose listeners
 * append their names to ran, so the tests can check which items ran and in what order. The tests
 * press, drag, hover and tap through dispatchTouchTo, then check selection, visibility after the
 * close animation, the focus-ring state and the angles of the item layout. Hit points are worked
 * out from the menu's own fields (mCenter, mItems, the radii) and from the pie_radius_start
 * dimension. The touch offset is subtracted only when the menu was opened by a press rather than
 * in touch mode.
 */
package com.solronia.camera.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.solronia.snap.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PieMenuTest {
    private RenderOverlay overlay;
    private PieMenu pie;
    private final List<String> ran = new ArrayList<>();
    private int radiusStart;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        overlay = new RenderOverlay(activity);
        activity.setContentView(overlay);
        // The style is static and is set before construction, so the menu is built with it.
        PieMenu.setStyle("solid");
        pie = new PieMenu(activity);
        for (int i = 0; i < 4; i++) {
            pie.addItem(item("item" + i));
        }
        overlay.addRenderer(pie);
        // Idling lays out the overlay, so the menu has a size before the first touch.
        shadowOf(Looper.getMainLooper()).idle();
        // Read after layout; pointOn scales every hit radius by this dimension.
        radiusStart = activity.getResources().getDimensionPixelSize(R.dimen.pie_radius_start);
    }

    private PieItem item(final String name) {
        PieItem item = new PieItem(new ColorDrawable(0xffffffff), name);
        // Each listener logs its item's name, so a test can tell which item ran and in what order.
        item.listener = () -> ran.add(name);
        return item;
    }

    private boolean touch(int action, float x, float y) {
        MotionEvent ev = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        // Routes the event to the pie alone and returns whether the pie consumed it.
        return overlay.dispatchTouchTo(ev, pie);
    }

    /** The finger point that lies on the item's middle angle, at a radius inside the drag band. */
    private float[] pointOn(PieItem item, int depth) {
        // The middle of the item's arc, so the point lies clearly inside that item and not on a
        // border.
        double angle = item.getAngle() + item.sweep / 2;
        // The radius is three start radii; a menu opened by a press pulls it in by the touch
        // offset, while a menu opened in touch mode does not.
        float r = 3 * radiusStart - (pie.mOpenedByTouch ? 0 : offset());
        float x = pie.mCenter.x + (float) (r * Math.cos(angle));
        // The menu is drawn (and hit-tested) shifted by 20/16 radii less half a radius a level.
        int shift = -20 * radiusStart / 16 + depth * radiusStart / 2;
        // Screen y grows downward, so the sine term is subtracted; at depth 0 the shift is -1.25
        // radii, which moves the point 1.25 radii down, and at depth 1 the shift is -0.75 radii.
        float y = pie.mCenter.y - (float) (r * Math.sin(angle)) - shift;
        return new float[] {x, y};
    }

    private int offset() {
        return overlay.getResources().getDimensionPixelSize(R.dimen.pie_touch_offset);
    }

    private float[] pressPoint() {
        // Horizontally centred and 80% of the way down, away from every edge, so the arc is not
        // turned.
        return new float[] {overlay.getWidth() / 2f, overlay.getHeight() * 0.8f};
    }

    @Test
    public void pressAndDragRunsTheChosenItemAndCloses() {
        float[] p = pressPoint();
        // The down both opens the menu and is consumed.
        assertTrue(touch(MotionEvent.ACTION_DOWN, p[0], p[1]));
        assertTrue(pie.isVisible());
        PieItem target = (PieItem) pie.mItems.get(2);
        float[] q = pointOn(target, 0);
        touch(MotionEvent.ACTION_MOVE, q[0], q[1]);
        // Moving onto the item's middle angle selects it before the finger lifts.
        assertTrue(target.mSelected);
        touch(MotionEvent.ACTION_UP, q[0], q[1]);
        assertEquals(List.of("item2"), ran);
        // 400 ms covers the closing animation; afterwards the menu is hidden and the overlay alpha
        // is back to 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertFalse(pie.isVisible());
        assertEquals(1f, overlay.getAlpha(), 0f);
    }

    @Test
    public void itemsShareAQuarterTurnAroundUpAndTurnAwayFromAnEdge() {
        float[] p = pressPoint();
        touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
        // Each item takes π/16 of arc, and item i starts at π/2+(i-2)·π/16, so the four arcs are
        // centred on straight up.
        float step = (float) Math.PI / 16;
        for (int i = 0; i < 4; i++) {
            PieItem item = (PieItem) pie.mItems.get(i);
            assertEquals(step, item.sweep, 1e-5);
            assertEquals(Math.PI / 2 + (i - 2) * step, item.getAngle(), 1e-5);
        }
        touch(MotionEvent.ACTION_UP, p[0], p[1]);
        // Near the left edge the arc turns clockwise, away from the edge.
        touch(MotionEvent.ACTION_DOWN, 2, p[1]);
        assertTrue(((PieItem) pie.mItems.get(0)).getAngle() < Math.PI / 2 - 2 * step - 0.1);
    }

    @Test
    public void dragOutsideTheBandSelectsNothingAndLiftingCloses() {
        float[] p = pressPoint();
        touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
        // A move of 2 pixels stays inside the inner radius, so no item is selected and lifting the
        // finger only closes the menu.
        touch(MotionEvent.ACTION_MOVE, p[0] + 2, p[1] - 2);
        touch(MotionEvent.ACTION_UP, p[0] + 2, p[1] - 2);
        assertTrue(ran.isEmpty());
        assertFalse(pie.isVisible());
    }

    @Test
    public void hoverOpensTheSubMenuWhoseItemRuns() {
        PieItem parent = (PieItem) pie.mItems.get(1);
        // Item 1 gets two children, which makes it open a submenu instead of running a listener.
        parent.addItem(item("child0"));
        parent.addItem(item("child1"));
        float[] p = pressPoint();
        touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
        float[] q = pointOn(parent, 0);
        touch(MotionEvent.ACTION_MOVE, q[0], q[1]);
        // Staying still on the parent for 600 ms opens its submenu.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        PieItem child = (PieItem) parent.items.get(0);
        // The submenu is hit-tested one level deeper, which shifts the point half a radius.
        float[] c = pointOn(child, 1);
        touch(MotionEvent.ACTION_MOVE, c[0], c[1]);
        assertTrue(child.mSelected);
        touch(MotionEvent.ACTION_UP, c[0], c[1]);
        assertEquals(List.of("child0"), ran);
    }

    @Test
    public void inTouchModeATapRunsTheItemAndClosesUnlessItKeepsTheMenuOpen() {
        PieItem keep = (PieItem) pie.mItems.get(3);
        // mKeepOpen on item 3 makes the menu stay open after it runs.
        keep.mKeepOpen = true;
        String[] names = {"item1", "item3"};
        for (int i = 0; i < 2; i++) {
            // showAtPoint opens the menu in touch mode, so each tap below lands midway between the
            // item's inner and outer radii, with no shift or offset.
            pie.showAtPoint(overlay.getWidth() / 2, overlay.getHeight());
            PieItem item = (PieItem) pie.mItems.get(2 * i + 1);
            double a = item.getAngle() + item.sweep / 2;
            float r = (item.mInnerRadius + item.mOuterRadius) / 2f;
            float[] q = {pie.mCenter.x + r * (float) Math.cos(a), pie.mCenter.y - r * (float) Math.sin(a)};
            touch(MotionEvent.ACTION_DOWN, q[0], q[1]);
            touch(MotionEvent.ACTION_UP, q[0], q[1]);
            assertEquals(names[i], ran.get(i));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            // The tap on item 1 closes the menu, while the tap on item 3 leaves it visible.
            assertEquals(i == 1, pie.isVisible());
        }
    }

    @Test
    public void focusRingTurnsThenSettlesAfterSuccess() {
        // The focus ring moves through state 1 on start and state 2 with the centre lit on
        // success, then after two seconds returns to state 0 and hides.
        pie.setAnchor(100, 100);
        pie.showStart();
        assertEquals(1, pie.mState);
        assertTrue(pie.isVisible());
        pie.showSuccess(true);
        assertEquals(2, pie.mState);
        assertTrue(pie.mCenterActive);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(0, pie.mState);
        assertFalse(pie.isVisible());
    }
}
