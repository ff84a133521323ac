/*
 * Draws a camera overlay that serves as both a focus indicator and a radial menu of PieItem
 * entries, and turns touches into item selection. mState ties the parts together: showStart sets
 * 1, showSuccess and showFail move 1 to 2, and setShown(true) and showAtPoint set 8; onDraw picks
 * what to draw from that value. layoutItems, reached through rebuildLayout, gives each item its
 * angle, sweep, radii and icon bounds and sets mShiftCurve. onDraw uses both, and findItemAt
 * matches polar touch coordinates against the stored angles and radii. Submenus live on
 * mMenuStack: pushSubMenu adds the selected parent and popMenu removes it, with mDepth counting
 * the levels.
 */
package com.solronia.camera.ui2;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.animation.Animation;

import com.solronia.snap.R;
import com.solronia.snap.common.ApiHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class PieMenu extends OverlayRenderer implements FocusIndicator {
    protected static float sHalfPi = 1.5707964F;
    /**
     * Scale for mShiftCurve in layoutItems. The shift is this many radians when the pie center
     * sits on the boundary between dead zone and angle zone. It is a proportional fraction of it
     * deeper inside the angle zone, and more than it inside the dead zone.
     */
    protected static float sRatio = 0.5934119F;
    /**
     * The highlighted item, or after popMenu the parent whose submenu is shown, in which case
     * onDraw draws that parent's label; null when nothing is selected.
     */
    PieItem mSelectedItem;
    /**
     * Static flags shared by every PieMenu. sEnabled and sSolid follow setStyle, sCentered is set
     * by showAtPoint and cleared by a touch-down that opens the pie, and sAnimate picks between
     * the bracket grid and the static focus cross in onDraw.
     */
    private static boolean sEnabled = true;
    private static boolean sCentered = false;
    private static boolean sAnimate = true;
    /**
     * Top-level PieItem entries in insertion order; findItemAt and indexOfItem use this list
     * whenever mMenuStack is empty.
     */
    public List mItems;
    /**
     * mCenterX and mCenterY anchor the focus marks and the indicator, while mCenter is the pie's
     * center; setCenterPosition moves both, but layout and setAnchor move only the focus anchor.
     */
    int mCenterX;
    private Context mContext;
    Point mCenter;
    private Paint mHighlightPaint;
    private Paint mBackgroundPaint;
    private Paint mArcPaint;
    private Paint mShadowPaint;
    private Paint mTextPaint;
    private Paint mFillPaint;
    private Paint mLinePaint;
    private RectF mCrossRect;
    private Point mPointA;
    private Point mPointB;
    int mCenterY;
    private int mInactiveColor;
    private int mActiveColor;
    /**
     * Angle in degrees from which showStart rotates and to which showSuccess and showFail return.
     */
    private int mStartAngle;
    /**
     * Read by onDraw to place the focus ticks and arcs and to size the bracket grid;
     * setCenterPosition resets it to 157.
     */
    int mAnchorAngle;
    /**
     * Relative rotation in degrees from setRotation. onDraw turns the items by its negative,
     * onTouchEvent subtracts it from the touch angle, and drawLabel uses it to pick the label's
     * edge.
     */
    private int mRotation = 0;
    private int mInnerOffset;
    private int mTouchOffset;
    public int mRadius;
    private int mRadiusStart;
    private int mRadiusIncrement;
    /**
     * True when the menu stays open after the finger lifts, so later taps select items. It also
     * limits findItemAt to the ring's outer radius and stops mTouchOffset being added to the touch
     * radius.
     */
    public boolean mOpenedByTouch;
    private int mInnerStroke;
    int mHalfWidth;
    int mHalfHeight;
    private int mOuterStroke;
    private OpenAnimation mRotateAnim = new OpenAnimation(this);
    SwipeAnimation mOpenAnim;
    SwipeAnimation mSwipeAnim;
    CloseAnimation mShowAnim;
    /**
     * Values in use: 0 idle, 1 after showStart, 2 after showSuccess or showFail, 8 while the menu
     * is shown; drawItem and drawSelectedHighlight draw nothing unless it is 8.
     */
    public volatile int mState;
    Runnable mSettleTask = new SettleTask(this);
    private Animation.AnimationListener mRotateListener = new RotateListener(this);
    volatile boolean mAnimating;
    private boolean mDisabled;
    private int mTouchSlopSq;
    private Point mDownPoint;
    boolean mCenterActive;
    public boolean mShowIndicator = false;
    public int mIndicatorDx = 0;
    public int mIndicatorDy = 0;
    public int mIndicatorAngle = 0;
    public boolean mIndicatorLit = false;
    private int mOrientation = 0;
    /**
     * When set, the offset helpers flip their sign, layoutItems turns the arc by π, and onDraw
     * rotates the background ring by 180 degrees.
     */
    private boolean mMirrored = false;
    /**
     * Submenu depth. Every push, pop and clear in this class keeps it equal to mMenuStack.size(),
     * and each level pulls the pie offset in by half of mRadiusStart.
     */
    private int mDepth = 0;
    /**
     * Stack of open submenu parents; the last entry is the current menu, and an empty stack means
     * the top level is shown.
     */
    private List mMenuStack = new ArrayList<PieItem>();
    /**
     * Widths of the screen-edge bands: a center within mDeadZone plus mAngleZone of an edge makes
     * layoutItems turn the arc by mShiftCurve.
     */
    private int mDeadZone;
    private int mAngleZone;
    /**
     * Message codes for mHandler. setShown sends MSG_CANCEL_PENDING_SETTLE on show and
     * MSG_SETTLE_LATER on hide. selectItem queues MSG_OPEN_SUBMENU with a 500 ms delay, and
     * selectItem and popMenu remove it again.
     */
    static final int MSG_CANCEL_PENDING_SETTLE = 0;
    static final int MSG_SETTLE_LATER = 1;
    static final int MSG_OPEN_SUBMENU = 2;
    private Handler mHandler = new PieHandler(this);
    private Rect mTextBounds = new Rect();
    /**
     * Triangles pointing along +x that drawItem places beyond an item with children. Drawing the
     * large one in the dark background paint under the small white one leaves a dark rim around
     * the small arrow.
     */
    private static Path sSmallArrow = new Path();
    private static Path sLargeArrow;
    /**
     * Solid style fills the ring band and uses triangle arrows; otherwise the ring is a thin arc
     * and children are marked by short radial ticks.
     */
    private static boolean sSolid = true;

    static {
        // calculate arrows according to display density
        float density = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 1, Resources.getSystem().getDisplayMetrics());

        // Each arrow has its base on the y axis and its tip on +x, sized in dp through the density
        // factor; at density 2 the small one spans y from -10 to 10 px with its tip at x 10 px.
        sSmallArrow.moveTo(0, -5 * density);
        sSmallArrow.lineTo(0, 5 * density);
        sSmallArrow.lineTo(5 * density, 0);
        sSmallArrow.close();

        sLargeArrow = new Path();
        sLargeArrow.moveTo(0, -7.5f * density);
        sLargeArrow.lineTo(0, 7.5f * density);
        sLargeArrow.lineTo(7.5f * density, 0);
        sLargeArrow.close();
    }

    /**
     * Eight line segments of four coordinates each for Canvas.drawLines, refilled every frame in
     * onDraw.
     */
    float[] mGridLines = new float[32];
    private Path mArcPath = new Path();

    public static boolean isPieEnabled() {
        return sEnabled;
    }

    /**
     * Builds every paint once, with sizes from dimension resources; the menu stays hidden until
     * setShown(true).
     */
    public PieMenu(Context context) {
        setVisible(false);

        mContext = context;
        mItems = new ArrayList();
        Resources resources = context.getResources();
        mRadiusStart = resources.getDimensionPixelSize(R.dimen.pie_radius_start);
        // mRadius is the focus ring radius; rebuildLayout adds it to the menu radii in pie mode.
        mRadius = mRadiusStart - resources.getDimensionPixelSize(R.dimen.focus_radius_offset);
        mRadiusIncrement = resources.getDimensionPixelSize(R.dimen.pie_radius_increment);
        mTouchOffset = resources.getDimensionPixelSize(R.dimen.pie_touch_offset);
        mInnerOffset = resources.getDimensionPixelSize(R.dimen.focus_inner_offset);
        mOuterStroke = resources.getDimensionPixelSize(R.dimen.focus_outer_stroke);
        mInnerStroke = resources.getDimensionPixelSize(R.dimen.focus_inner_stroke);
        mCenter = new Point(0, 0);

        mHighlightPaint = new Paint();
        mHighlightPaint.setColor(Color.argb(255, 0, 141, 253));
        mHighlightPaint.setAntiAlias(true);

        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(resources.getDimensionPixelSize(R.dimen.pie_text_size));

        // The named font is used only above API 15.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            mTextPaint.setTypeface(Typeface.create(resources.getString(R.string.pie_font_name), Typeface.NORMAL));
        } else {
            mTextPaint.setTypeface(Typeface.DEFAULT);
        }

        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mLinePaint = new Paint();
        mLinePaint.setAntiAlias(true);
        mLinePaint.setColor(Color.WHITE);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeCap(Paint.Cap.SQUARE);
        mFillPaint = new Paint();
        mFillPaint.setColor(Color.WHITE);
        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setAntiAlias(true);
        mActiveColor = Color.GREEN;
        mInactiveColor = Color.RED;
        mCrossRect = new RectF();
        mPointA = new Point();
        mPointB = new Point();

        mArcPaint = new Paint();
        mArcPaint.setAntiAlias(true);
        mArcPaint.setColor(Color.argb(255, 255, 255, 255));
        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setStrokeCap(Paint.Cap.SQUARE);
        mArcPaint.setStrokeWidth(mOuterStroke);

        mShadowPaint = new Paint();
        mShadowPaint.setColor(Color.argb(64, 0, 0, 0));
        mShadowPaint.setStyle(Paint.Style.STROKE);
        mShadowPaint.setStrokeCap(Paint.Cap.SQUARE);
        mShadowPaint.setStrokeWidth(mOuterStroke * 2);
        mShadowPaint.setAntiAlias(true);

        mBackgroundPaint = new Paint();
        mBackgroundPaint.setColor(Color.argb(100, 0, 0, 0));
        mBackgroundPaint.setAntiAlias(true);
        mBackgroundPaint.setStyle(Paint.Style.FILL);
        mState = 0;
        mDisabled = false;

        // mTouchSlopSq is the square of the minimum distance for move event to
        // be a move
        mTouchSlopSq = ViewConfiguration.get(mContext).getScaledTouchSlop();
        mTouchSlopSq *= mTouchSlopSq;
        mDownPoint = new Point();

        mDeadZone = resources.getDimensionPixelSize(R.dimen.pie_deadzone_width);
        mAngleZone = resources.getDimensionPixelSize(R.dimen.pie_anglezone_width);
    }

    public static void setAnimate(boolean animate){
        sAnimate = animate;
    }

    /**
     * In pie mode without centering and in a vertical orientation, moves x by sign times
     * (20·mRadiusStart/16 − mDepth·mRadiusStart/2), with the sign flipped when mirrored; otherwise
     * x is returned unchanged. In integer math, mRadiusStart 80, depth 1 and sign -1 give −100 +
     * 40, so x moves by -60.
     */
    private float shiftForOrientation(float x, int sign) {
        if (sEnabled && !sCentered) {
            if (mMirrored) {
                sign = -sign;
            }
            if (!isHorizontal()) {
                return x + sign * 20 * mRadiusStart / 16 - mDepth * sign * mRadiusStart / 2;
            }
        }
        return x;
    }

    /**
     * Returns the first item of the current menu whose sector holds p, or null if none does. p.x
     * is an angle in radians and p.y a distance from the center, as built by onTouchEvent.
     */
    private PieItem findItemAt(PointF p) {
        List items = getCurrentMenu() != null
            ? getCurrentMenu().items
            : mItems;
        for (Iterator it = items.iterator(); it.hasNext();) {
            PieItem item = (PieItem) it.next();
            float start = item.getAngle();
            float end = start + item.sweep;
            // The angle must lie strictly inside the sector, also with the sector moved by ±2π,
            // since layoutItems can produce angles below 0 or past 2π. The outer radius limit
            // applies only in touch mode, so a drag can select an item from beyond the ring.
            boolean inBounds = (item.mInnerRadius < p.y)
                && ((start < p.x && end > p.x)
                        || (start + 2 * Math.PI < p.x && end + 2 * Math.PI > p.x)
                        || ((start - 2 * Math.PI < p.x && end - 2
                                        * Math.PI > p.x)))
                && (!mOpenedByTouch || item.mOuterRadius > p.y);
            if (inBounds) {
                return item;
            }
        }
        return null;
    }

    /**
     * Turns degrees and a radius into integer offsets from the origin.
     */
    private static void polarToPoint(int angle, int radius, Point out) {
        double radians = Math.PI * 2 * (angle % 360) / 360;
        // Adding 0.5 before the cast rounds positive values to the nearest integer; negative ones
        // are still truncated toward zero, so -2.7 gives -2.
        out.x = (int) (radius * Math.cos(radians) + 0.5D);
        out.y = (int) (radius * Math.sin(radians) + 0.5D);
    }

    /**
     * Shows the overlay and restarts mRotateAnim between two angles. mRotateListener is attached
     * only when timeout is set: showSuccess passes its caller's flag, while showStart and showFail
     * pass false.
     */
    private void startRotation(long duration, boolean timeout, float from,
            float to) {
        setVisible(true);
        mRotateAnim.reset();
        mRotateAnim.setDuration(duration);
        mRotateAnim.mFrom = from;
        mRotateAnim.mTo = to;
        mRotateAnim
                .setAnimationListener(timeout ? mRotateListener : null);
        overlay.startAnimation(mRotateAnim);
        update();
    }

    /**
     * Builds a ring sector: out from the inner circle to the outer one at startAngle, along the
     * outer arc, back in at the far edge, and back along the inner arc. Angles are canvas degrees,
     * so a positive sweep turns clockwise on screen.
     */
    private void drawSector(Canvas canvas, float x, float y, float r1, float r2,
            float startAngle, float sweep, Paint paint) {
        // Path.arcTo treats the sweep mod 360, so a full turn would collapse to an empty arc;
        // clamping just below 360 keeps a full ring.
        if (sweep > 359.9999f) {
            sweep = 359.9999f;
        }
        if (sweep < -359.9999f) {
            sweep = -359.9999f;
        }
        RectF inner = new RectF(x - r1, y - r1, x + r1,
                y + r1);
        RectF outer = new RectF(x - r2, y - r2, x + r2,
                y + r2);
        mArcPath.reset();
        double a = Math.toRadians(startAngle);
        mArcPath.moveTo((float) (x + r1 * Math.cos(a)),
                (float) (y + r1 * Math.sin(a)));
        mArcPath.lineTo((float) (x + r2 * Math.cos(a)),
                (float) (y + r2 * Math.sin(a)));
        mArcPath.arcTo(outer, startAngle, sweep);
        a = Math.toRadians(startAngle + sweep);
        mArcPath.lineTo((float) (x + r1 * Math.cos(a)),
                (float) (y + r1 * Math.sin(a)));
        mArcPath.arcTo(inner, startAngle + sweep, -sweep);
        // A null paint leaves the sector only in mArcPath.
        if (paint != null) {
            canvas.drawPath(mArcPath, paint);
        }
    }

    /**
     * Draws a short radial tick around the focus anchor, from mRadius − mInnerOffset outward by a
     * third of mInnerOffset; mRadius 100 and mInnerOffset 30 give a tick from 70 to 80.
     */
    private void drawCrossLine(Canvas canvas, int degree, Paint paint) {
        polarToPoint(degree, mRadius - mInnerOffset, mPointA);
        polarToPoint(degree, mRadius - mInnerOffset + mInnerOffset / 3, mPointB);
        canvas.drawLine(mPointA.x + mCenterX, mPointA.y + mCenterY, mPointB.x
                + mCenterX, mPointB.y + mCenterY, paint);
    }

    /**
     * Draws the item's name on a padded dark box, upper-cased when the capitalise_titles resource
     * is set. Without rotation it is centered at the top with its baseline one text size down. At
     * 270 degrees it moves to the right edge at mid-height, and at any other nonzero rotation to
     * the left edge.
     */
    private void drawLabel(Canvas canvas, PieItem item) {
        int save = canvas.save();
        String label = item.mName;
        if (label != null && mContext.getResources().getBoolean(R.bool.capitalise_titles)) {
            label = label.toUpperCase();
        }

        int x = canvas.getWidth() / 2;
        int y = (int) mTextPaint.getTextSize();

        if (mRotation != 0) {
            y = canvas.getHeight() / 2;
            if (mRotation == 270) {
                x = (int) (canvas.getWidth() - mTextPaint.getTextSize());
            } else {
                x = (int) mTextPaint.getTextSize();
            }
        }

        // Callers draw inside onDraw's canvas, which is rotated by -mRotation and then shifted by
        // getOffsetX(1) and getOffsetY(1). These two steps undo both, so the label is placed
        // relative to the canvas and not to the pie.
        canvas.translate(getOffsetX(-1), getOffsetY(-1));
        canvas.rotate(mRotation, mCenter.x, mCenter.y);
        // Turns the text about its own anchor so it matches the current rotation.
        canvas.rotate(-mRotation, x, y);
        if (label != null) {
            mTextPaint.getTextBounds(label, 0, label.length(), mTextBounds);
            // Pads the box by a quarter of the text size each way, so text size 40 gives 10 px.
            // The offset centers the bounds on x and moves them onto baseline y.
            int pad = (int) mTextPaint.getTextSize() / 4;
            mTextBounds.offset(x - mTextBounds.width() / 2, y);
            mTextBounds.left -= pad;
            mTextBounds.top -= pad;
            mTextBounds.right += pad;
            mTextBounds.bottom += pad;
            canvas.drawRect(mTextBounds, mBackgroundPaint);
            canvas.drawText(label, x, y, mTextPaint);
        }
        canvas.restoreToCount(save);
    }

    /**
     * Draws an item only while the menu is shown and after layoutItems has given it a path.
     * Disabled items drop to 30% of the passed alpha, so 0.5 becomes 0.15.
     */
    private void drawItem(Canvas canvas, PieItem item, float alpha) {
        if (mState == 8 && item.mArcPath != null) {
            item.setAlpha(alpha * (item.mEnabled ? 1 : 0.3f));
            if (item.mHighlight) {
                item.mIcon.setColorFilter(PieItem.sHighlightFilter);
            } else {
                item.mIcon.setColorFilter(null);
            }
            item.mIcon.draw(canvas);
            // Marks items with children in pie mode, but not while a submenu-open animation runs.
            if (sEnabled && item.hasChildren()
                    && mOpenAnim == null) {
                float cx = mCenter.x;
                float cy = mCenter.y;
                float angle = item.getAngle() + item.sweep / 2f;
                if (sSolid) {
                    // start and tail are in degrees. item.sweep * 90 / π is half the sweep, so
                    // tail is the item's center. Example: angle π/2 and sweep π/8 give tail
                    // 101.25.
                    float start = (float) (item.getAngle() * 180f / Math.PI);
                    float tail = start + (float) (item.sweep * 90f / Math.PI);
                    // The outer edge of the solid band onDraw fills, 2·mRadiusStart +
                    // mRadiusIncrement; in centered mode it grows by half an increment per level,
                    // as the band does.
                    float r = mRadiusStart * 2f + mRadiusIncrement;
                    if (sCentered) {
                        r += mDepth * mRadiusIncrement / 2;
                    }
                    canvas.save();
                    canvas.translate(cx, cy);
                    // Canvas angles run clockwise, so the counter-clockwise item angle is negated
                    // before the arrow is pushed out along the rotated x axis.
                    canvas.rotate(-tail);
                    canvas.translate(r, 0);
                    canvas.drawPath(sLargeArrow, mBackgroundPaint);
                    canvas.drawPath(sSmallArrow, mFillPaint);
                    canvas.restore();
                } else {
                    // Non-solid marker: a tick from 1.05 to 1.1 times the inner radius along the
                    // item's center angle, with y negated for screen coordinates. It is drawn
                    // first in the wide shadow paint and then in the arc paint.
                    float x = (float) (item.mInnerRadius * Math.cos(angle));
                    float y = -(float) (item.mInnerRadius * Math.sin(angle));
                    float x2 = x * 1.05f, y2 = y * 1.05f;
                    float x3 = x * 1.1f, y3 = y * 1.1f;
                    canvas.drawLine(cx + x3, cy + y3, cx + x2, cy + y2,
                            mShadowPaint);
                    canvas.drawLine(cx + x3, cy + y3, cx + x2, cy + y2,
                            mArcPaint);
                }
            }
        }
    }

    /**
     * Gives every item of one menu level its angle, sweep, radii, icon bounds and a shared wedge
     * path, then recurses into children with level + 1. Angles are counter-clockwise radians,
     * start and end are the ring's inner and outer radii in pixels, and gap trims the wedge in
     * degrees.
     */
    private void layoutItems(List items, float snap, int start, int end, int gap, int level) {
        // Float division, so an empty list yields an infinite buffer rather than an exception, and
        // the item loop then does nothing. snap, buffer and this first value of a matter only when
        // sEnabled is false; pie mode replaces a and step.
        float buffer = 1.8325958f / items.size();
        float a = snap - 1.0471976f + 0.1308997f + buffer / 2f;
        float step = buffer;
        if (sEnabled) {
            // Pie mode gives each item π/16, or π/2 divided by the count for more than 8 items, so
            // the spread never exceeds π/2: 12 items get π/24 each.
            step = (float) Math.PI / 16;
            if (sCentered) {
                start = mRadiusStart + mRadius + 2 + mRadiusIncrement * level / 2;
                end = mRadiusStart + mRadius + mRadiusIncrement - 2 + mRadiusIncrement * level / 2;
            }
            // Java's remainder keeps the sign, so this and baseAngle can be negative. findItemAt's
            // ±2π checks accept such angles.
            int arcBtmRt = (mOrientation - mRotation) % 360;
            int size = items.size();
            if (size > 8) {
                step = (float) Math.PI / 2 / size;
            }

            // Converts (arcBtmRt + 90) degrees to radians and backs off by half the spread so the
            // items are centered on it. With arcBtmRt 0 and 4 items at π/16, the base is π/2 −
            // 3π/32 and the centers fall at π/2 ± π/32 and π/2 ± 3π/32.
            float baseAngle = (float) ((arcBtmRt + 90f) % 360f * Math.PI / 180) + step / 2 - size * step / 2;
            mShiftCurve = 0;
            // Near a screen edge, the arc turns by mShiftCurve in proportion to how far the center
            // has entered the band. With mDeadZone 20, mAngleZone 100 and mCenter.x 70 the shift
            // is -0.5·sRatio; the vertical branch uses the opposite signs.
            if (mOrientation == 0 || mOrientation == 180) {
                if (mCenter.x < mDeadZone + mAngleZone) {
                    mShiftCurve = -(float) (mAngleZone - mCenter.x + mDeadZone) * sRatio / mAngleZone;
                } else if (mCenter.x > getWidth() - mDeadZone - mAngleZone) {
                    mShiftCurve = (float) (mCenter.x - (getWidth() - mDeadZone - mAngleZone)) * sRatio / mAngleZone;
                }
            } else {
                if (mCenter.y < mDeadZone + mAngleZone) {
                    mShiftCurve = (float) (mAngleZone - mCenter.y + mDeadZone) * sRatio / mAngleZone;
                } else if (mCenter.y > getHeight() - mDeadZone - mAngleZone) {
                    mShiftCurve = -(float) (mCenter.y - (getHeight() - mDeadZone - mAngleZone)) * sRatio / mAngleZone;
                }
            }
            if (mMirrored) {
                baseAngle = (baseAngle + (float) Math.PI) % (float) (2 * Math.PI);
                mShiftCurve = -mShiftCurve;
            }
            // Centered mode replaces the edge shift with a fixed angle for the four right-angle
            // values of a1 and centers the items on mShiftCurve + π; for any other a1 the edge
            // shift stays.
            if (sCentered) {
                Log.i("CAM Pie", "sArcBtmRt:" + mOrientation + "," + mRotation);
                int a1 = (mRotation + 360 - mOrientation) % 360;
                if (a1 == 270) {
                    mShiftCurve = (float) -Math.PI / 4;
                }
                if (a1 == 180) {
                    mShiftCurve = (float) Math.PI / 4;
                }
                if (a1 == 90) {
                    mShiftCurve = (float) (3 * Math.PI / 4);
                }
                if (a1 == 0) {
                    mShiftCurve = (float) (5 * Math.PI / 4);
                }
                a = mShiftCurve + (float) Math.PI - size * step / 2 + step / 2;
            } else {
                a = baseAngle + mShiftCurve;
            }
        }
        if (!sEnabled) {
            // the first item with a fixed angle decides the step
            Iterator it = items.iterator();
            while (it.hasNext()) {
                PieItem item = (PieItem) it.next();
                if (item.mFixedAngle >= 0) {
                    step = item.sweep;
                    break;
                }
            }
        }
        int innerRadius = start;
        int outerRadius = end;
        // Solid style moves the radii into the band onDraw fills. With rebuildLayout's pie-mode
        // start of mRadiusStart + 2 + mRadius, the inner radius becomes start − mRadius +
        // mRadiusStart − 2 = 2·mRadiusStart, and the outer one likewise becomes 2·mRadiusStart +
        // mRadiusIncrement.
        if (sSolid) {
            innerRadius = start - mRadius + mRadiusStart - 2;
            outerRadius = end - mRadius + mRadiusStart + 2;
        }
        // One wedge, from display angle 0 through one step, is shared by every item of this level;
        // drawSelectedHighlight rotates the canvas to each item. gap moves both ends inward: step
        // π/16 and gap 1 give 359 to 349.75, a sweep of -9.25 degrees.
        float wedgeStart = toDisplayAngle(0) - gap;
        float wedgeEnd = toDisplayAngle(step) + gap;
        Point center = mCenter;
        RectF inner = new RectF(center.x - innerRadius, center.y - innerRadius, center.x
                + innerRadius, center.y + innerRadius);
        RectF outer = new RectF(center.x - outerRadius, center.y - outerRadius, center.x + outerRadius,
                center.y + outerRadius);
        Path path = new Path();
        // forceMoveTo starts a fresh contour on the outer arc; the inner arc runs back the other
        // way, so close() yields a ring segment.
        path.arcTo(outer, wedgeStart, wedgeEnd - wedgeStart, true);
        path.arcTo(inner, wedgeEnd, wedgeStart - wedgeEnd);
        path.close();
        Iterator it = items.iterator();
        while (it.hasNext()) {
            PieItem item = (PieItem) it.next();
            item.mArcPath = path;
            // Outside pie mode, an item with a fixed angle overrides the running angle, and the
            // items after it continue from there.
            if (!sEnabled && item.mFixedAngle >= 0) {
                a = item.mFixedAngle;
            }
            int w = item.mIcon.getIntrinsicWidth();
            int h = item.mIcon.getIntrinsicHeight();
            // Icons sit two thirds of the way from the inner to the outer radius, so start 102 and
            // end 178 give 152; y is subtracted because screen y grows downward.
            int r = (end - start) * 2 / 3 + start;
            int x = mCenter.x + (int) (r * Math.cos(a)) - w / 2;
            int y = mCenter.y - (int) (r * Math.sin(a)) - h / 2;
            item.mIcon.setBounds(x, y, x + w, y + h);
            // mAngle is the sector's start, half a step before the icon's center angle; findItemAt
            // and drawSelectedHighlight rely on this.
            item.mAngle = a - step / 2;
            item.sweep = step;
            item.mInnerRadius = start;
            item.mOuterRadius = end;
            // Children receive this item's center angle as snap, which only counts outside pie
            // mode, where they also move half an increment further out.
            if (item.hasChildren()) {
                if (sEnabled) {
                    layoutItems(item.items, a, start, end, gap, level + 1);
                } else {
                    layoutItems(item.items, a, start, end + mRadiusIncrement / 2, gap, level + 1);
                }
            }
            a += step;
        }
    }

    /**
     * Rotates for 100 ms from the current anchor angle to the target.
     */
    private void animateTo(boolean timeout, float to) {
        startRotation(100, timeout, mAnchorAngle, to);
    }

    /**
     * Maps a style string to the two flags; any string other than off, on or solid leaves them as
     * they were. getStyle returns the matching string.
     */
    public static void setStyle(String style) {
        switch (style) {
            case "off":
                sEnabled = false;
                sSolid = false;
                break;
            case "on":
                sEnabled = true;
                sSolid = false;
                break;
            case "solid":
                sEnabled = true;
                sSolid = true;
                break;
            default:
                break;
        }
    }

    /**
     * Pie offset along x, in the same integer form as shiftForOrientation, for use on the canvas.
     * It is zero outside pie mode, in centered mode, and when (mOrientation − mRotation) mod 360
     * is 0 or 180; at 270 the sign flips. getOffsetY mirrors this, with 90 and 270 giving zero and
     * 180 flipping.
     */
    private float getOffsetX(int sign) {
        float x = 0;
        if (!sCentered && sEnabled) {
            if (mMirrored) {
                sign = -sign;
            }
            // Adding 360 keeps the result non-negative as long as mRotation does not exceed
            // mOrientation by more than 360.
            int orientation = (mOrientation - mRotation + 360) % 360;
            switch (orientation) {
            case 0:
            case 180:
                return x;
            case 270:
                sign = -sign;
                break;
            default:
                break;
            }
            x = x + sign * 20 * mRadiusStart / 16
                    - mDepth * sign * mRadiusStart / 2;
        }
        return x;
    }

    private float getOffsetY(int sign) {
        float y = 0;
        if (!sCentered && sEnabled) {
            if (mMirrored) {
                sign = -sign;
            }
            int orientation = (mOrientation - mRotation + 360) % 360;
            switch (orientation) {
            case 90:
            case 270:
                return y;
            case 180:
                sign = -sign;
                break;
            default:
                break;
            }
            y = y + sign * 20 * mRadiusStart / 16
                    - mDepth * sign * mRadiusStart / 2;
        }
        return y;
    }

    /**
     * The y counterpart of shiftForOrientation, applied in horizontal orientations instead of
     * vertical ones.
     */
    private float shiftForOrientationAlt(float y, int sign) {
        if (sEnabled && !sCentered) {
            if (mMirrored) {
                sign = -sign;
            }
            if (isHorizontal()) {
                return y + sign * 20 * mRadiusStart / 16 - mDepth * sign * mRadiusStart / 2;
            }
        }
        return y;
    }

    /**
     * Arc turn in radians, set by layoutItems and read by onDraw to center the background arc on
     * mShiftCurve + π.
     */
    private float mShiftCurve;

    /**
     * Fills the selected item's wedge in the highlight paint, rotated to its start angle, then
     * draws its label. While mSwipeAnim exists, its mProgress is used as the angle instead.
     */
    private void drawSelectedHighlight(Canvas canvas, PieItem item) {
        if (mState == 8 && item.mSelected) {
            Paint p = mHighlightPaint;
            int save = canvas.save();
            float angle = mSwipeAnim != null ? mSwipeAnim.mProgress : item.getAngle();
            canvas.rotate(toDisplayAngle(angle), mCenter.x, mCenter.y);
            canvas.drawPath(item.mArcPath, p);
            canvas.restoreToCount(save);
            drawLabel(canvas, item);
        }
    }

    /**
     * Moves the selection to item after cancelling any pending submenu open. In pie mode, when
     * both the old and the new item belong to the current menu, an 80 ms swipe animation starts
     * and the open and show animation references are dropped. A parent item then opens its submenu
     * after 500 ms in pie mode, or at once otherwise. A null or disabled item clears the
     * selection.
     */
    private void selectItem(PieItem item) {
        if (mSelectedItem != null) {
            mSelectedItem.mSelected = false;
        }
        mHandler.removeMessages(MSG_OPEN_SUBMENU);
        if (item != null && item.mEnabled) {
            PieItem last = mSelectedItem;
            int lastIndex = indexOfItem(last);
            int index = indexOfItem(item);
            if (sEnabled && lastIndex != -1 && index != -1) {
                float fromAngle = last.getAngle();
                float toAngle = item.getAngle();
                mOpenAnim = null;
                mShowAnim = null;
                mSwipeAnim = new SwipeAnimation(this, fromAngle, toAngle);
                mSwipeAnim.setDuration(80);
                mSwipeAnim.setAnimationListener(new SwipeListener(this));
                overlay.startAnimation(mSwipeAnim);
            }
            item.mSelected = true;
            mSelectedItem = item;
            if (mSelectedItem != getCurrentMenu()
                    && mSelectedItem.hasChildren()) {
                if (sEnabled) {
                    mHandler.sendEmptyMessageDelayed(MSG_OPEN_SUBMENU, 500);
                } else {
                    pushSubMenu();
                }
            }
        } else {
            mSelectedItem = null;
        }
    }

    /**
     * Position of item in the current menu's list, or -1 when it is absent.
     */
    private int indexOfItem(PieItem item) {
        List list = getCurrentMenu() != null
            ? getCurrentMenu().items
            : mItems;
        return list.indexOf(item);
    }

    /**
     * Converts counter-clockwise radians into clockwise canvas degrees, so π/2 becomes 270,
     * pointing up on screen.
     */
    private static float toDisplayAngle(double angle) {
        return (float) (360.D - 180.D * angle / Math.PI);
    }

    public static String getStyle() {
        return !sEnabled ? "off" : !sSolid ? "on" : "solid";
    }

    /**
     * Lays out the top level in a ring from mRadiusStart + 2 to mRadiusStart + mRadiusIncrement −
     * 2, moved out by mRadius in pie mode, with π/2 as snap. Solid style uses no gap; the others
     * trim 1 degree on each side.
     */
    private void rebuildLayout() {
        int start = mRadiusStart + 2;
        int end = mRadiusStart + mRadiusIncrement - 2;
        if (sEnabled) {
            start += mRadius;
            end += mRadius;
        }
        int gap = sSolid ? 0 : 1;
        layoutItems(mItems, (float) (Math.PI / 2), start, end, gap, 0);
    }

    private boolean isHorizontal() {
        return mOrientation % 180 == 0;
    }

    /**
     * With the view property animator, the overlay fades to alpha 0 over 300 ms and FadeListener
     * is attached; otherwise one submenu level is popped and the menu is hidden at once. isDirty
     * keeps requesting frames while the alpha is not 1.
     */
    @TargetApi(12)
    private void fadeOut() {
        if (ApiHelper.HAS_VIEW_PROPERTY_ANIMATOR) {
            overlay.animate().alpha(0f).setListener(new FadeListener(this)).setDuration(300);
        } else {
            popMenu();
            setShown(false);
        }
    }

    /**
     * Cancels a pending submenu open, deselects, and drops one level if a submenu is open. The
     * selection becomes the new top parent, so onDraw shows its label. At the top level the
     * selection is null and the whole layout is rebuilt; with an empty stack only the deselect and
     * rebuild happen.
     */
    final void popMenu() {
        mHandler.removeMessages(MSG_OPEN_SUBMENU);
        if (mSelectedItem != null) {
            mSelectedItem.mSelected = false;
        }
        if (getCurrentMenu() != null) {
            mMenuStack.remove(mMenuStack.size() - 1);
            mDepth = mDepth - 1;
        }
        mSelectedItem = getCurrentMenu();
        if (mSelectedItem == null) {
            rebuildLayout();
        }
    }

    private PieItem getCurrentMenu() {
        return mMenuStack.size() == 0
            ? null : (PieItem) mMenuStack.get(mMenuStack.size() - 1);
    }

    private int getCurrentItemCount() {
        return getCurrentMenu() != null
            ? getCurrentMenu().items.size()
            : mItems.size();
    }

    /**
     * Pushes the selected parent after deselecting it. It sets mDragging, so a drag selects
     * nothing in the new level until it passes the touch slop, and starts a 200 ms mOpenAnim from
     * 1 to 0 whose progress onDraw uses for zoom and item alpha. Without children only update()
     * runs.
     */
    final void pushSubMenu() {
        update();
        if (mSelectedItem != null && mSelectedItem.hasChildren()) {
            mSelectedItem.mSelected = false;
            mMenuStack.add(mSelectedItem);
            mDepth = mDepth + 1;

            mDragging = true;
            mOpenAnim = new SwipeAnimation(this, 1, 0);
            mOpenAnim.setDuration(200);
            mOpenAnim.setAnimationListener(new CloseListener(this));
            mOpenAnim.startNow();
            overlay.startAnimation(mOpenAnim);
        }
    }

    /**
     * Stops the settle task and the focus rotation, and returns to state 0; mAnimating is raised
     * only for the duration of these calls.
     */
    private void cancelAnimations() {
        mAnimating = true;
        overlay.removeCallbacks(mSettleTask);
        if (mRotateAnim != null) {
            mRotateAnim.cancel();
            overlay.clearAnimation();
        }
        mAnimating = false;
        mCenterActive = false;
        mState = 0;
    }

    /**
     * Places both the pie center and the focus anchor at (x, y), stops the focus rotation, and
     * resets the anchor angle and its bounds.
     */
    private void setCenterPosition(int x, int y) {
        mCenter.x = x;
        mCenter.y = y;
        overlay.removeCallbacks(mSettleTask);
        mRotateAnim.cancel();
        mRotateAnim.reset();
        mCenterX = x;
        mCenterY = y;
        mAnchorAngle = 67 + 90;
        updateBounds(x, y);
        mCenterActive = false;
    }

    /**
     * Square with half-side mRadius − mInnerOffset around (x, y), in which onDraw draws the focus
     * arcs; drawCrossLine's ticks start on the same circle.
     */
    final void updateBounds(int x, int y) {
        mCrossRect.set(x - mRadius + mInnerOffset, y - mRadius + mInnerOffset,
                x + mRadius - mInnerOffset, y + mRadius - mInnerOffset);
    }

    /**
     * Acts only while a focus is in progress (state 1): it rotates back to mStartAngle and marks
     * the center active, which onDraw shows in mActiveColor in state 2. showFail does the same
     * with the inactive color and never attaches the listener.
     */
    @Override
    public void showSuccess(boolean timeout) {
        if (mState == 1) {
            animateTo(timeout, mStartAngle);
            mState = 2;
            mCenterActive = true;
        }
    }

    /**
     * Showing resets the selection, submenu stack and depth, clears mSelected on the top-level
     * items only, lays them out and starts a 200 ms show animation. Hiding returns to state 0,
     * leaves touch mode, pops one submenu level and cancels an open animation; the stack is fully
     * cleared on the next show.
     */
    public void setShown(boolean visible) {
        if (visible) {
            mState = 8;
            mSelectedItem = null;
            mMenuStack.clear();
            mDepth = 0;
            Iterator it = mItems.iterator();
            while (it.hasNext()) {
                ((PieItem) it.next()).mSelected = false;
            }
            rebuildLayout();
            // mShowAnim drives the opening zoom in onDraw and runs here for 200 ms.
            mShowAnim = new CloseAnimation(this);
            mShowAnim.setDuration(200);
            mShowAnim.setAnimationListener(new OpenListener(this));
            mShowAnim.startNow();
            overlay.startAnimation(mShowAnim);
        } else {
            mState = 0;
            mOpenedByTouch = false;
            popMenu();
            if (mOpenAnim != null) {
                mOpenAnim.cancel();
            }
        }
        setVisible(visible);
        mHandler.sendEmptyMessage(visible
                ? MSG_CANCEL_PENDING_SETTLE : MSG_SETTLE_LATER);
    }

    /**
     * Disabling also clears; while disabled, onDraw skips the ring, the focus marks and the
     * indicator.
     */
    public void setDisabled(boolean disabled) {
        mDisabled = disabled;
        if (disabled) {
            clear();
        }
    }

    public void addItem(PieItem item) {
        mItems.add(item);
    }

    /**
     * Outside menu state, stops any focus animation and posts mSettleTask to the overlay; while
     * the menu is shown it does nothing.
     */
    @Override
    public void clear() {
        if (mState != 8) {
            cancelAnimations();
            overlay.post(mSettleTask);
        }
    }

    @Override
    public boolean handlesTouch() {
        return true;
    }

    @Override
    public void showStart() {
        if (mState != 8) {
            cancelAnimations();
            mStartAngle = 67;
            // After the cast, rotate lies between -60 and 59 degrees. It is the sweep only when
            // sAnimate is off; with sAnimate on the sweep is 200 degrees.
            int rotate = (int) (120 * Math.random() - 60);
            int end = sAnimate
                ? 200
                : rotate;
            // Rotates over 600 ms from 67 degrees. State 1 marks a focus in progress, which
            // showSuccess and showFail require before animating back.
            startRotation(600, false, mStartAngle, end + mStartAngle);
            mState = 1;
        }
    }

    @Override
    public void showFail() {
        if (mState == 1) {
            animateTo(false, mStartAngle);
            mState = 2;
            mCenterActive = false;
        }
    }

    /**
     * Asks for another frame while the focus rotation runs, while the indicator is shown outside
     * menu state, while any of mShowAnim, mOpenAnim and mSwipeAnim is non-null, or while the
     * overlay alpha differs from 1.
     */
    @Override
    public boolean isDirty() {
        if (visible) {
            if (mRotateAnim != null && mRotateAnim.hasStarted()
                    && !mRotateAnim.hasEnded()) {
                return true;
            }
            if (mState != 8) {
                if (mShowIndicator) {
                    return true;
                }
            }
            if (mShowAnim != null) {
                return true;
            } else if (mOpenAnim != null) {
                return true;
            } else if (mSwipeAnim != null) {
                return true;
            } else if (overlay.getAlpha() != 1f) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Resets the focus anchor to the view's center on every layout, and redoes the item layout
     * when the menu is shown, because the edge checks in layoutItems depend on the view size.
     */
    @Override
    public void layout(int left, int top, int right, int bottom) {
        super.layout(left, top, right, bottom);

        mHalfWidth = (right - left) / 2;
        mHalfHeight = (bottom - top) / 2;

        mCenterX = mHalfWidth;
        mCenterY = mHalfHeight;
        updateBounds(mCenterX, mCenterY);
        if (isVisible() && mState == 8) {
            rebuildLayout();
        }
    }

    /**
     * Draws in layers. First come the zoom for the show and open animations, then the pie ring in
     * pie mode with the menu shown, or else the octagon, focus cross or bracket grid. The touch
     * indicator follows outside state 8, and last come the rotated and offset items, skipped in
     * state 2.
     */
    @Override
    public void onDraw(Canvas canvas) {
        float scale = 1;
        // mOpenAnim takes precedence over mShowAnim as the source of scale.
        if (mOpenAnim != null) {
            scale = mOpenAnim.mProgress;
        } else if (mShowAnim != null) {
            scale = mShowAnim.mProgress;
        }

        int save = canvas.save();
        if (mShowAnim != null) {
            // Centered mode stretches along one axis from 0.1 to 1, along x when the orientation
            // is 90 or 270; otherwise the whole pie grows from 0.8. Progress 0.5 gives 0.55 and
            // 0.9 respectively.
            if (sCentered) {
                float zoom = 0.1f + 0.9f * scale;
                if (mOrientation == 90 || mOrientation == 270) {
                    canvas.scale(zoom, 1, mCenter.x, mCenter.y);
                } else {
                    canvas.scale(1, zoom, mCenter.x, mCenter.y);
                }
            } else {
                float zoom = 0.8f + 0.2f * scale;
                canvas.scale(zoom, zoom, mCenter.x, mCenter.y);
            }
        }

        // Submenu-open zoom: progress 1 gives 0.95, and progress 0 gives 1.
        if (mOpenAnim != null) {
            float zoom = 0.95f + 0.05f * (1 - scale);
            canvas.scale(zoom, zoom, mCenter.x, mCenter.y);
        }

        if (!mDisabled) {
            if (sEnabled && mState == 8) {
                float startAngle, endAngle;
                int x, y;
                canvas.save();
                // Turns the frame by 90 − mOrientation about the pie center, then pushes the
                // ring's center along x by 20·mRadiusStart/16, less half a start radius per open
                // level, the same formula getOffsetX uses.
                canvas.rotate(90 - mOrientation, mCenter.x, mCenter.y);
                x = mCenter.x + mRadiusStart * 20 / 16 - mMenuStack.size() * mRadiusStart / 2;
                if (sCentered) {
                    y = mCenter.y;
                    x = mCenter.x;
                } else {
                    y = mCenter.y;
                }
                if (mMirrored) {
                    canvas.rotate(180, mCenter.x, mCenter.y);
                }
                // The background spans count·π/16, centered on mShiftCurve + π; the cap at 8
                // matches the π/2 that layoutItems spreads larger menus over, and 4 items give
                // π/4.
                int count = getCurrentItemCount();
                if (count > 8) {
                    count = 8;
                }
                startAngle = mShiftCurve + (float) Math.PI - count * ((float) Math.PI / 16) / 2f;
                endAngle = mShiftCurve + (float) Math.PI + count * ((float) Math.PI / 16) / 2f;
                if (sSolid) {
                    int r1 = mRadiusStart * 2;
                    int r2 = mRadiusStart * 2 + mRadiusIncrement;
                    if (sCentered) {
                        int r3 = r1 + mDepth * mRadiusIncrement / 2;
                        int r4 = r2 + mDepth * mRadiusIncrement / 2;
                        // Centered mode draws a fixed quarter ring starting at 180 degrees, pushed
                        // outward by half an increment per open level.
                        drawSector(canvas, x, y, r3, r4, 180, 90, mBackgroundPaint);
                        if (mContext.getResources().getBoolean(
                                R.bool.arcline)) {
                            // With the arcline resource set, a bar mRadiusIncrement/8 wide runs
                            // from the center up to the outer radius.
                            canvas.drawRect(x, y - r4, x + mRadiusIncrement / 8, y,
                                    mBackgroundPaint);
                        }
                    } else {
                        drawSector(canvas, x, y, r1, r2, toDisplayAngle(startAngle), toDisplayAngle(endAngle) - toDisplayAngle(startAngle),
                                mBackgroundPaint);
                    }
                } else {
                    // Non-solid style draws a thin arc at radius 2·mRadiusStart, shadow first and
                    // then the white stroke.
                    canvas.drawArc(new RectF(x - 2f * mRadiusStart,
                            y - 2f * mRadiusStart, x + 2f * mRadiusStart, y + 2f * mRadiusStart),
                            toDisplayAngle(startAngle),
                            toDisplayAngle(endAngle) - toDisplayAngle(startAngle),
                            false, mShadowPaint);
                    canvas.drawArc(new RectF(x - 2f * mRadiusStart,
                            y - 2f * mRadiusStart, x + 2f * mRadiusStart, y + 2f * mRadiusStart),
                            toDisplayAngle(startAngle),
                            toDisplayAngle(endAngle) - toDisplayAngle(startAngle),
                            false, mArcPaint);
                }
                canvas.restore();
            } else {
                // Precedence reads this as !sAnimate || (!sEnabled && mState == 8). It draws an
                // octagon of radius mRadius around the focus anchor, with vertices at odd
                // multiples of π/8 so its sides face the axes; (i + 1) % 8 closes it.
                if (!sAnimate || !sEnabled && mState == 8) {
                    mLinePaint.setStrokeWidth(mOuterStroke);
                    float[] point = new float[8 * 4];
                    for (int i = 0; i < 8; i += 1) {
                        float angle = (float) (2 * Math.PI * i / 8.0
                                - Math.PI / 8);
                        point[i * 4] = (float) (mCenterX + mRadius
                                * Math.cos(angle));
                        point[(i * 4) + 1] = (float) (mCenterY + mRadius
                                * Math.sin(angle));
                        float nextAngle = (float) (2 * Math.PI * ((i + 1) % 8) / 8.0
                                - Math.PI / 8);
                        point[(i * 4) + 2] = (float) (mCenterX + mRadius
                                * Math.cos(nextAngle));
                        point[(i * 4) + 3] = (float) (mCenterY + mRadius
                                * Math.sin(nextAngle));
                    }
                    canvas.drawLines(point, mLinePaint);
                }
                // Static focus cross: four ticks at the anchor angle plus 0, 45, 180 and 225
                // degrees, and two 45-degree arcs. They are colored by the focus result only in
                // state 2, and the previous color is restored afterwards.
                if (!sAnimate) {
                    if (mState != 8) {
                        int oldColor = mLinePaint.getColor();
                        if (mState == 2) {
                            mLinePaint
                                    .setColor(mCenterActive ? mActiveColor : mInactiveColor);
                        }
                        mLinePaint.setStrokeWidth(mInnerStroke);
                        drawCrossLine(canvas, mAnchorAngle, mLinePaint);
                        drawCrossLine(canvas, mAnchorAngle + 45, mLinePaint);
                        drawCrossLine(canvas, mAnchorAngle + 180, mLinePaint);
                        drawCrossLine(canvas, mAnchorAngle + 225, mLinePaint);
                        canvas.save();
                        canvas.rotate(mAnchorAngle, mCenterX, mCenterY);
                        canvas.drawArc(mCrossRect, 0, 45, false, mLinePaint);
                        canvas.drawArc(mCrossRect, 180, 45, false, mLinePaint);
                        canvas.restore();
                        mLinePaint.setColor(oldColor);
                    }
                } else {
                    mLinePaint.setStrokeWidth(mOuterStroke);
                    mLinePaint.setColor(Color.WHITE);
                    if (mState == 2) {
                        mLinePaint
                                .setColor(mCenterActive ? mActiveColor : mInactiveColor);
                    }
                    canvas.save();
                    canvas.translate(mCenterX, mCenterY);
                    // Corner brackets whose arms are always 15 px long, while the half-size asl
                    // shrinks as mAnchorAngle grows. In integer math, mRadiusStart 80 with
                    // mAnchorAngle 67 gives ash 21 and asl 36; at 157, ash is -2 and asl 13.
                    int ash = mRadiusStart * (80 - (mAnchorAngle - 67)) / 2 / 150;
                    int asl = ash + 15;
                    // Each group of four floats is one segment, and each pair of segments forms
                    // the bracket at one corner, starting at the lower left since y grows
                    // downward.
                    mGridLines[0] = -asl;
                    mGridLines[1] = ash;
                    mGridLines[2] = -asl;
                    mGridLines[3] = asl;
                    mGridLines[4] = -asl;
                    mGridLines[5] = asl;
                    mGridLines[6] = -ash;
                    mGridLines[7] = asl;
                    mGridLines[8] = ash;
                    mGridLines[9] = asl;
                    mGridLines[10] = asl;
                    mGridLines[11] = asl;
                    mGridLines[12] = asl;
                    mGridLines[13] = asl;
                    mGridLines[14] = asl;
                    mGridLines[15] = ash;
                    mGridLines[16] = asl;
                    mGridLines[17] = -ash;
                    mGridLines[18] = asl;
                    mGridLines[19] = -asl;
                    mGridLines[20] = asl;
                    mGridLines[21] = -asl;
                    mGridLines[22] = ash;
                    mGridLines[23] = -asl;
                    mGridLines[24] = -ash;
                    mGridLines[25] = -asl;
                    mGridLines[26] = -asl;
                    mGridLines[27] = -asl;
                    mGridLines[28] = -asl;
                    mGridLines[29] = -asl;
                    mGridLines[30] = -asl;
                    mGridLines[31] = -ash;
                    canvas.drawLines(mGridLines, mLinePaint);
                    canvas.restore();
                    mLinePaint.setColor(Color.WHITE);
                }
            }
        }
        // Indicator: offset from the focus anchor by −mIndicatorDx and +mIndicatorDy and turned by
        // a fifth of mIndicatorAngle in integer degrees. It is a circle of radius mRadius/4 in the
        // lit or unlit color, plus a cross of half-length mRadius/3 in the paint's previous color.
        if (mState != 8 && !mDisabled) {
            if (mShowIndicator) {
                mLinePaint.setStrokeWidth(mOuterStroke);
                int x = mCenterX - mIndicatorDx;
                int y = mCenterY + mIndicatorDy;
                int angle = mIndicatorAngle;
                canvas.save();
                canvas.translate(x, y);
                canvas.rotate(angle / 5, 0, 0);
                int old = mLinePaint.getColor();
                mLinePaint
                        .setColor(mIndicatorLit ? mActiveColor : mInactiveColor);
                canvas.drawCircle(0, 0, mRadius / 4, mLinePaint);
                mLinePaint.setColor(old);
                canvas.drawLine(-mRadius / 3, 0, mRadius / 3, 0, mLinePaint);
                canvas.drawLine(0, -mRadius / 3, 0, mRadius / 3, mLinePaint);
                canvas.restore();
            }
        }

        if (mState == 2) {
            canvas.restoreToCount(save);
        } else {
            // Items are drawn in the rotated and offset pie frame; drawLabel undoes both for its
            // text.
            canvas.rotate(-mRotation, mCenter.x, mCenter.y);
            if (sEnabled) {
                canvas.translate(getOffsetX(1), getOffsetY(1));
            }
            // Progress is clamped to 0..1 before it becomes item alpha.
            if (scale > 1) {
                scale = 1;
            }
            if (scale < 0) {
                scale = 0;
            }
            // Highlights go first, so the icons are drawn over them.
            if (mMenuStack.size() == 0) {
                Iterator it = mItems.iterator();
                while (it.hasNext()) {
                    PieItem item = (PieItem) it.next();
                    drawSelectedHighlight(canvas, item);
                }
                it = mItems.iterator();
                while (it.hasNext()) {
                    PieItem item = (PieItem) it.next();
                    drawItem(canvas, item, scale);
                }
            }
            if (mMenuStack.size() != 0) {
                // After popMenu the selection is the parent itself, so its name stays visible over
                // its submenu.
                if (mSelectedItem == getCurrentMenu()) {
                    drawLabel(canvas, mSelectedItem);
                }
                Iterator it = getCurrentMenu().items.iterator();
                while (it.hasNext()) {
                    PieItem item = (PieItem) it.next();
                    drawSelectedHighlight(canvas, item);
                }
                it = getCurrentMenu().items.iterator();
                while (it.hasNext()) {
                    PieItem item = (PieItem) it.next();
                    // Items of a level being opened fade in from half alpha: progress 1 gives 0.5.
                    drawItem(canvas, item, mOpenAnim != null ? 1 - 0.5f * scale : 1);
                }
            }
            canvas.restoreToCount(save);
        }
    }

    private boolean mDragging;

    /**
     * Converts each event to polar form in the pie's frame. c.x is a counter-clockwise angle in
     * radians with mRotation subtracted, brought into 0..2π; c.y is the distance from mCenter,
     * plus mTouchOffset before touch mode. A point 30 px right of and 40 px above the center gives
     * radius 50 and angle about 0.93; with mRotation 90 the angle becomes about 5.64.
     */
    @Override
    public boolean onTouchEvent(MotionEvent m) {
        float sx = shiftForOrientation(m.getX(), -1);
        float sy = shiftForOrientationAlt(m.getY(), -1);
        int action = m.getActionMasked();
        boolean handled = false;
        boolean firstTouch = !mOpenedByTouch;
        PointF c = new PointF();
        // Straight above or at the center counts as π/2 and straight below as 3π/2; atan2 is used
        // only when dx is nonzero.
        c.x = (float) (Math.PI / 2);
        float dx = sx - mCenter.x;
        float dy = mCenter.y - sy;
        c.y = (float) Math.sqrt(dx * dx + dy * dy);
        if (dx != 0) {
            c.x = (float) Math.atan2(dy, dx);
            if (c.x < 0) {
                c.x = (float) (2 * Math.PI + c.x);
            }
        } else if (dy < 0) {
            c.x = (float) (3 * Math.PI / 2);
        }
        c.y = c.y + (firstTouch ? mTouchOffset : 0);
        c.x = (float) (c.x - mRotation * Math.PI / 180);
        if (c.x < 0) {
            c.x = (float) (2 * Math.PI + c.x);
        }

        update();

        // In touch mode, a down selects the tapped item. Otherwise it opens a new pie centered on
        // the raw touch point: the −1 shift inside sx and sy and the +1 shift here use the same
        // depth, mirroring and centering, so they cancel.
        if (MotionEvent.ACTION_DOWN == action) {
            mDownPoint.x = (int) m.getX();
            mDownPoint.y = (int) m.getY();
            mDragging = false;
            if (mOpenedByTouch) {
                PieItem item = findItemAt(c);
                if (item != null && mSelectedItem != item) {
                    mState = 8;
                    selectItem(item);
                }
            } else {
                setCenterPosition((int) shiftForOrientation(sx, 1), (int) shiftForOrientationAlt(sy, 1));
                sCentered = false;
                // Mirrors when the touch falls in the first third of the relevant axis; a width of
                // 1080 gives mHalfWidth 540 and a threshold of 360.
                if (!isHorizontal()) {
                    if (mDownPoint.x < mHalfWidth * 2 / 3) {
                        mMirrored = true;
                    } else {
                        mMirrored = false;
                    }
                } else {
                    if (mDownPoint.y < mHalfHeight * 2 / 3) {
                        mMirrored = true;
                    } else {
                        mMirrored = false;
                    }

                }
                setShown(true);
            }
            handled = true;
        } else if (MotionEvent.ACTION_UP == action) {
            // Only a visible menu handles the lift; when hidden, the event falls through and
            // returns false.
            if (isVisible()) {
                PieItem item = mSelectedItem;
                // In touch mode the item under the finger is looked up again; if the gesture was a
                // drag, lifting over an item only ends the drag and keeps the menu open.
                if (mOpenedByTouch) {
                    item = findItemAt(c);
                    if (item != null && mDragging) {
                        mDragging = false;
                        return true;
                    }
                }
                // Lifting over no item closes one submenu level in touch mode, and otherwise hides
                // the menu.
                if (item == null) {
                    if (mOpenedByTouch && mMenuStack.size() > 0) {
                        popMenu();
                    } else {
                        mOpenedByTouch = false;
                        setShown(false);
                    }
                } else if (!mDragging
                        && !item.hasChildren()) {
                    // A leaf reached without dragging runs its action.
                    if (item.listener != null) {
                        item.listener.execute();
                    }
                    // After the action the menu fades out, unless it is in touch mode and the item
                    // has mKeepOpen.
                    if (!mOpenedByTouch || !item.mKeepOpen) {
                        fadeOut();
                        mOpenedByTouch = false;
                    }
                } else {
                    // A parent item or a drag: after a drag the menu closes; otherwise, in pie
                    // mode, it switches to touch mode and stays open.
                    if (mDragging) {
                        setShown(false);
                    } else if (sEnabled) {
                        mOpenedByTouch = true;
                    }
                }
                return true;
            }
        } else if (MotionEvent.ACTION_CANCEL == action) {
            // Cancel hides the menu and pops one level, and is not reported as handled.
            if (isVisible() || mOpenedByTouch) {
                setShown(false);
            }
            popMenu();
        } else if (MotionEvent.ACTION_MOVE == action) {
            // Leaving the ring means closer than mRadiusStart, or in pie mode outside 1.5 to 4
            // times it (120 to 320 px for 80). In a submenu outside pie mode the stack is dropped,
            // and in touch mode nothing changes. Otherwise the drag restarts from this point and
            // one level is popped; at the top level popMenu only deselects and rebuilds.
            if (c.y < mRadiusStart || sEnabled && (c.y > mRadiusStart * 4
                            || c.y < mRadiusStart * 1.5)) {
                if (mMenuStack.size() != 0) {
                    Log.i("CAM Pie", "closemenu" + mMenuStack + "," + mDepth);
                    if (!sEnabled) {
                        mMenuStack.clear();
                        mDepth = 0;
                        return false;
                    }
                    if (!mOpenedByTouch) {
                        mDownPoint.x = (int) m.getX();
                        mDownPoint.y = (int) m.getY();
                        mDragging = true;
                    } else {
                        return false;
                    }
                }
                popMenu();
                return false;
            }
            PieItem item = findItemAt(c);
            float dist = (m.getX() - mDownPoint.x) * (m.getX() - mDownPoint.x)
                    + (m.getY() - mDownPoint.y)
                    * (m.getY() - mDownPoint.y);
            boolean pastSlop = mTouchSlopSq < dist;
            // A drag started by pushSubMenu or by backing out selects nothing until it passes the
            // slop. Moving past the slop also leaves touch mode, so the lift acts on the selected
            // item.
            if (item != null && mSelectedItem != item
                    && !(mDragging && !pastSlop)) {
                mDragging = false;
                if (pastSlop) {
                    mOpenedByTouch = false;
                }
                selectItem(item);
            }
        }
        return handled;
    }

    /**
     * Rebuilds the layout and redraws only when either angle changes.
     */
    @Override
    public void setRotation(int relativeOrientation, int orientation) {
        boolean needsLayout = mRotation != relativeOrientation || mOrientation != orientation;
        mRotation = relativeOrientation;
        mOrientation = orientation;
        if (needsLayout) {
            rebuildLayout();
            update();
        }
    }

    /**
     * Toggles: a shown menu is hidden; otherwise the pie opens centered, in touch mode and
     * unmirrored.
     */
    public void showAtPoint(int x, int y) {
        if (mState == 8 && isVisible()) {
            mOpenedByTouch = false;
            setShown(false);
        } else {
            if (mState != 0) {
                cancelAnimations();
            }
            sCentered = true;
            mState = 8;
            if (sEnabled) {
                if (sCentered) {
                    // Keeps the point at least half an increment inside the right and bottom
                    // edges; width 1080 and increment 100 cap x at 1030. The center is then pinned
                    // to the bottom edge at that x in vertical orientations, or to the left edge
                    // at that y in horizontal ones.
                    if (x > mHalfWidth * 2 - mRadiusIncrement / 2) {
                        x = mHalfWidth * 2 - mRadiusIncrement / 2;
                    }
                    if (y > mHalfHeight * 2 - mRadiusIncrement / 2) {
                        y = mHalfHeight * 2 - mRadiusIncrement / 2;
                    }
                    if (!isHorizontal()) {
                        setCenterPosition(x, mHalfHeight * 2);
                    } else {
                        setCenterPosition(0, y);
                    }
                } else {
                    if (!isHorizontal()) {
                        setCenterPosition(mHalfWidth + mHalfWidth / 2, mHalfHeight);
                    } else {
                        setCenterPosition(mHalfWidth, mHalfHeight + mHalfHeight / 2);
                    }
                }
            } else {
                // Outside pie mode, the pie is centered in the view.
                setCenterPosition(mHalfWidth, mHalfHeight);
            }
            mOpenedByTouch = true;
            mMirrored = false;
            setShown(true);
        }
    }

    /**
     * Moves only the focus anchor and its arc bounds; the pie center stays where it is.
     */
    public void setAnchor(int x, int y) {
        mCenterX = x;
        mCenterY = y;
        updateBounds(mCenterX, mCenterY);
    }

    public OnZoomChangeListener mIndicator;
}
