/*
 * Base row for one ListPreference in a settings list: it shows the title, keeps the index of the
 * current value, and lets subclasses change that value through selectIndex, which stores it, tells
 * the listener and calls updateView. onDraw draws a touch ripple from a RippleEffect whose radius
 * onTouchEvent animates. The ripple grows on down, shrinks when the pointer leaves or the gesture
 * is cancelled, and expands on up with a RippleClickListener attached. Subclasses supply
 * updateView and a layout with a title view.
 */
package com.solronia.camera.ui2;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solronia.camera.ListPreference;
import com.solronia.snap.R;

public abstract class SettingItemView extends LinearLayout {
    protected ListPreference preference;
    protected TextView titleView;
    /**
     * Position of the current value in the preference's entry values, found by refreshIndex or set
     * by selectIndex; updateView reads it.
     */
    protected int index;
    private SettingChangedListener listener;
    private RippleEffect ripple;

    public SettingItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ripple = new RippleEffect(context, this);
    }

    /**
     * With a null preference the old title stays, and refreshIndex then skips both the lookup and
     * updateView.
     */
    public void setPreference(final ListPreference pref) {
        if (pref != null) {
            setTitle(pref.title);
        }
        preference = pref;
        refreshIndex();
    }

    public final void refreshIndex() {
        if (preference != null) {
            // The adapters call setPreference on every bind, so a recycled row picks up the new
            // preference's index here before it redraws.
            index = preference.findIndexOfValue(preference.getValue());
            updateView();
        }
    }

    /**
     * Returns false and changes nothing for an index outside the entry values, such as -1 or
     * entryValues.length. Otherwise the value is stored before the listener is told, so the
     * listener sees the new value.
     */
    protected final boolean selectIndex(final int index) {
        if (index >= preference.entryValues.length || index < 0) {
            return false;
        }
        this.index = index;
        preference.setValueIndex(this.index);
        if (listener != null) {
            listener.onSettingChanged(preference);
        }
        updateView();
        sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
        return true;
    }

    protected abstract void updateView();

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // The circle is centred on the touch and is not drawn in the layout editor.
        if (!isInEditMode() && ripple.animating) {
            canvas.drawCircle(ripple.touchX, ripple.touchY,
                    ripple.radius, ripple.overlayPaint);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Subclass layouts need a TextView with this id, because setTitle writes to it.
        titleView = (TextView) findViewById(R.id.title);
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldW, final int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        // The row width becomes the ripple's full radius for the grow on down.
        ripple.baseRadius = w;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        boolean result = super.onTouchEvent(event);
        RippleEffect ripple = this.ripple;
        // On down, the ripple grows from 0 to the row width over one second, centered on the
        // touch. A ripple still running from the last touch is ended first, so its click is not
        // lost and only one animator sets the radius; the touch starts inside the row.
        if (MotionEvent.ACTION_DOWN == event.getActionMasked() && isEnabled()) {
            if (null != ripple.animator && ripple.animator.isRunning()) {
                ripple.animator.end();
            }
            ripple.outside = false;
            ripple.animating = true;
            ripple.touchX = event.getX();
            ripple.touchY = event.getY();

            ripple.animator = ObjectAnimator.ofFloat(ripple, "radius", 0, ripple.baseRadius).setDuration(1000);
            ripple.animator.setInterpolator(new AccelerateDecelerateInterpolator());
            ripple.animator.start();

            setPressed(true);
            result = true;
        } else if (MotionEvent.ACTION_MOVE == event.getActionMasked() && isEnabled()) {
            ripple.touchX = event.getX();
            ripple.touchY = event.getY();
            // outside is true when the pointer is outside the row. The ripple then shrinks to 0,
            // and a later up is ignored.
            ripple.outside = ripple.touchX < 0 || ripple.touchY < 0
                    || ripple.touchX > getWidth() || ripple.touchY > getHeight();
            if (ripple.outside) {
                setPressed(false);
                if (null != ripple.animator) {
                    ripple.animator.cancel();
                }
                // The ripple shrinks from its current radius over 400 ms; animating stays true, so
                // onDraw keeps drawing the shrinking circle.
                ripple.animator = ObjectAnimator.ofFloat(ripple, "radius", ripple.radius, 0).setDuration(400);
                ripple.animator.setInterpolator(new AccelerateDecelerateInterpolator());
                ripple.animator.start();
                ripple.animating = true;
            } else {
                ripple.setRadius(ripple.getMinRadius());
            }
            result = true;
        } else if ((MotionEvent.ACTION_UP == event.getActionMasked()) && !ripple.outside && isEnabled()) {
            ripple.touchX = event.getX();
            ripple.touchY = event.getY();
            // The end radius is at least the distance from the touch to the top-left corner: a
            // touch at (300, 400) in a 200-wide row gives max(500, 200) = 500.
            final float maxRadius = Math.max(
                    (float) Math.sqrt(ripple.touchX * ripple.touchX + ripple.touchY * ripple.touchY),
                    ripple.baseRadius);

            // Stops the running ripple so that only the 200 ms expansion below sets the radius.
            if (ripple.animating) {
                ripple.animator.cancel();
            }
            ripple.animator = ObjectAnimator.ofFloat(ripple, "radius", ripple.getMinRadius(), maxRadius);
            ripple.animator.setDuration(200);
            ripple.animator.setInterpolator(new AccelerateDecelerateInterpolator());
            ripple.animator.addListener(new RippleClickListener(ripple));
            ripple.animator.start();
            result = true;
        } else if (MotionEvent.ACTION_CANCEL == event.getActionMasked()) {
            setPressed(false);
            if (null != ripple.animator) {
                ripple.animator.cancel();
            }
            ripple.animator = ObjectAnimator.ofFloat(ripple, "radius", ripple.radius, 0).setDuration(400);
            ripple.animator.setInterpolator(new AccelerateDecelerateInterpolator());
            ripple.animator.start();
            ripple.animating = true;
        }
        return result;
    }

    /**
     * Both adapters set the popup here on every bind; while this is null, selectIndex changes the
     * value without notifying.
     */
    public void setSettingChangedListener(final SettingChangedListener listener) {
        this.listener = listener;
    }

    protected void setTitle(final String title) {
        titleView.setText(title);
    }
}
