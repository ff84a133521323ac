package com.solronia.camera;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

import com.solronia.camera.ui2.FocusAreaView;
import com.solronia.camera.ui2.PieMenu;
import com.solronia.camera.ui2.RenderOverlay;
import com.solronia.camera.ui2.ZoomRingView;
import com.solronia.snap.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Routes touches between the activity, the overlay's PieMenu and the zoom ring; as the
 * ScaleGestureDetector listener it drives the zoom ring.
 */
public final class GestureController
    implements ScaleGestureDetector.OnScaleGestureListener {
  int orientation;
  public boolean touchLocked = false;

  CameraActivity cameraActivity;
  CameraModule controller;

  PieMenu pie;
  ZoomRingView scaleTarget;
  FocusAreaView focusArea;
  FocusAreaView meteringArea;

  int state;
  int touchSlop;
  int tapTimeout;
  MotionEvent touchDownEvent;
  ScaleGestureDetector scaleDetector;

  boolean enabled;
  int[] locationBuffer;
  List viewList;
  RenderOverlay overlay;
  boolean defaultEnabled = true;
  MotionEvent lastEvent;
  boolean scaleHandled;
  Handler mHandler;
  // The focus or metering box that took the current gesture (state 3).
  FocusAreaView areaTarget;
  // The current gesture was taken as a swipe: its end reaches the views as a cancel, not a tap.
  boolean swiped;

  // Copy of the event turned into ACTION_CANCEL.
  static MotionEvent toCancelEvent(MotionEvent ev) {
    // obtain makes a copy, so the caller's event keeps its original action.
    MotionEvent cancel = MotionEvent.obtain(ev);
    cancel.setAction(MotionEvent.ACTION_CANCEL);
    return cancel;
  }

  public GestureController(CameraActivity activity, CameraModule module, ZoomRingView zoomRing, PieMenu pie, FocusAreaView focusArea, FocusAreaView meteringArea)
  {
    // The default Handler constructor binds to the calling thread's Looper, so this must be built
    // on a thread that has one.
    this.mHandler = new GestureTimeoutHandler(this);

    this.cameraActivity = activity;
    this.controller = module;
    this.pie = pie;
    this.scaleTarget = zoomRing;
    this.focusArea = focusArea;
    this.meteringArea = meteringArea;

    // Starting state; onScaleBegin moves it to 2 and the tap timeout moves it to 1.
    this.state = 4;

    this.scaleDetector = new ScaleGestureDetector(activity, this);
    this.touchSlop = (int)activity.getResources().getDimension(R.dimen.pie_touch_slop);
    this.tapTimeout = ViewConfiguration.getTapTimeout();

    this.enabled = true;
    this.locationBuffer = new int[2];
  }

  // Checks for a mostly straight swipe (relative to the orientation) towards the given side.
  final boolean isFlingGesture(MotionEvent ev, boolean reverse) {
    float travel = 0.0F;
    float drift = 0.0F;
    boolean fling = true;
    // travel is signed, along the axis for this orientation, and drift is unsigned, across it.
    // Other orientation values leave both at 0, which never counts as a fling.
    switch(this.orientation)
    {
    case 90:
        travel = -(ev.getY() - this.touchDownEvent.getY());
        drift = Math.abs(ev.getX() - this.touchDownEvent.getX());
        break;
    case 180:
        travel = -(ev.getX() - this.touchDownEvent.getX());
        drift = Math.abs(ev.getY() - this.touchDownEvent.getY());
        break;
    case 270:
        travel = ev.getY() - this.touchDownEvent.getY();
        drift = Math.abs(ev.getX() - this.touchDownEvent.getX());
        break;
    case 0:
        travel = ev.getX() - this.touchDownEvent.getX();
        drift = Math.abs(ev.getY() - this.touchDownEvent.getY());
    default:
      break;
    }

    // Needs travel in the requested direction with drift under 1.6 times the travel: travel -100
    // with drift 150 gives 1.5 and passes, drift 170 gives 1.7 and fails. Zero travel fails before
    // the division.
    if (reverse)
      fling = (travel < 0.0F) && (drift / -travel < 1.6F) ? fling: false;

    else
      fling = (travel > 0.0F) && (drift / travel < 1.6F) ? fling: false;
    return fling;
  }

  final void cancelTimeout() {
    // Dropping message 1 keeps the delayed down event from reaching the overlay.
    this.mHandler.removeMessages(1);
  }

  final float distanceFromDown(MotionEvent ev) {
    float dx = ev.getX() - this.touchDownEvent.getX();
    float dy = ev.getY() - this.touchDownEvent.getY();
    return (float)Math.hypot(dx, dy);
  }

  final void sendDownToOverlay()
  {
    if (this.touchLocked)
      return;
    // offsetLocation changes touchDownEvent itself; every call shifts it from window to overlay
    // coordinates again.
    this.touchDownEvent.offsetLocation(-this.overlay.getWindowPositionX(), -this.overlay.getWindowPositionY());
    this.overlay.dispatchTouchTo(this.touchDownEvent, this.pie);
  }

  public final void dispatchCancelEvent(MotionEvent ev)
  {
    // The activity gets a cancelled copy so its views drop the gesture; the passed event is not
    // changed.
    this.cameraActivity.superDispatchTouchEvent(toCancelEvent(ev));
  }

  final boolean forwardToOverlay(MotionEvent ev) {
    // The caller's event is shifted in place, not copied.
    ev.offsetLocation(-this.overlay.getWindowPositionX(), -this.overlay.getWindowPositionY());
    return this.overlay.dispatchTouchTo(ev, this.pie);
  }

  public final void addAffectedView(View view) {
    // The list is created on the first add; duplicates are not checked.
    if (this.viewList == null)
      this.viewList = new ArrayList();

    this.viewList.add(view);
  }

  @Override
  public final boolean onScale(ScaleGestureDetector detector)
  {
    this.scaleTarget.setVisible(true);
    return this.scaleTarget.onScale(detector);
  }

  @Override
  public final boolean onScaleBegin(ScaleGestureDetector detector) {
    // In state 5, scale gestures are consumed without changing state or starting the zoom ring.
    if (this.state == 5)
    {
      return true;
    }
    // Only the first begin switches to state 2 and cancels the gesture for the activity's views;
    // lastEvent must already be set.
    if (this.state != 2)
    {
      this.state = 2;
      dispatchCancelEvent(this.lastEvent);
    }
    // A begin that arrives during ACTION_MOVE is consumed without starting the zoom ring;
    // onScaleEnd skips in the same case.
    if (this.lastEvent.getActionMasked() == MotionEvent.ACTION_MOVE)
      return true;
    return this.scaleTarget.onScaleBegin(detector);
  }

  @Override
  public final void onScaleEnd(ScaleGestureDetector detector) {
    if (this.lastEvent.getActionMasked() == MotionEvent.ACTION_MOVE)
      return;
    this.scaleTarget.onScaleEnd(detector);
  }

  /**
   * Takes every screen touch (window coordinates) from the module. States: 4 undecided (the
   * activity's views get the touch, a held press opens the pie after the tap timeout), 3 a focus
   * or metering box moves, 1 the pie follows the finger, 2 a pinch drives the zoom ring, 5 the
   * activity's views own the gesture. A drag past the slop that is no swipe (isFlingGesture) opens
   * the pie at once; a swipe stays with the activity, which gets its end as a cancel.
   */
  public final boolean dispatchTouch(MotionEvent ev) {
    int action = ev.getActionMasked();
    boolean end = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
    this.lastEvent = ev;
    if (action == MotionEvent.ACTION_DOWN) {
      this.state = 4;
      this.swiped = false;
      this.touchDownEvent = MotionEvent.obtain(ev);
      if (!this.enabled || isInAffectedView(ev)) {
        this.state = 5;
      } else if (takesArea(this.focusArea, ev) || takesArea(this.meteringArea, ev)) {
        this.state = 3;
        return true;
      } else {
        this.mHandler.sendEmptyMessageDelayed(1, this.tapTimeout);
      }
    }
    if (this.state == 3) {
      this.overlay.dispatchTouchTo(toOverlay(ev), this.areaTarget);
      if (end)
        this.state = 4;
      return true;
    }
    if (this.state == 1) {
      forwardToOverlay(MotionEvent.obtain(ev));
      if (end)
        this.state = 4;
      return true;
    }
    this.scaleDetector.onTouchEvent(ev);
    if (this.state == 2) {
      if (end) {
        this.state = 4;
        // The ring ends with the last finger, also when the two fingers never scaled.
        onScaleEnd(this.scaleDetector);
      }
      return true;
    }
    if (this.state == 4) {
      if (action == MotionEvent.ACTION_POINTER_DOWN) {
        // A second finger starts the pinch and the zoom ring here: the detector's own begin
        // comes during a move, where onScaleBegin leaves the ring alone.
        cancelTimeout();
        onScaleBegin(this.scaleDetector);
        return true;
      } else if (end) {
        cancelTimeout();
      } else if (action == MotionEvent.ACTION_MOVE && this.mHandler.hasMessages(1)
          && distanceFromDown(ev) > this.touchSlop) {
        cancelTimeout();
        if (isFlingGesture(ev, true) || isFlingGesture(ev, false)) {
          this.state = 5;
          this.swiped = true;
        } else {
          this.state = 1;
          sendDownToOverlay();
          dispatchCancelEvent(ev);
          forwardToOverlay(MotionEvent.obtain(ev));
          return true;
        }
      }
    }
    boolean handled = this.cameraActivity.superDispatchTouchEvent(
        end && this.swiped ? toCancelEvent(ev) : ev);
    if (end)
      this.state = 4;
    return handled;
  }

  private boolean isInAffectedView(MotionEvent ev) {
    if (this.viewList == null)
      return false;
    for (Object o : this.viewList) {
      View v = (View) o;
      if (v.getVisibility() != View.VISIBLE)
        continue;
      v.getLocationInWindow(this.locationBuffer);
      float x = ev.getX() - this.locationBuffer[0];
      float y = ev.getY() - this.locationBuffer[1];
      if (x >= 0 && y >= 0 && x < v.getWidth() && y < v.getHeight())
        return true;
    }
    return false;
  }

  private MotionEvent toOverlay(MotionEvent ev) {
    MotionEvent copy = MotionEvent.obtain(ev);
    copy.offsetLocation(-this.overlay.getWindowPositionX(), -this.overlay.getWindowPositionY());
    return copy;
  }

  private boolean takesArea(FocusAreaView area, MotionEvent ev) {
    if (area == null || !area.isVisible() || !this.overlay.dispatchTouchTo(toOverlay(ev), area))
      return false;
    this.areaTarget = area;
    return true;
  }

  public final void setEnabled(boolean enabled) {
    this.enabled = enabled;
    // Disabling also drops a pending tap timeout.
    if (!enabled)
      cancelTimeout();
  }
}
