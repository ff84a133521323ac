/*
 * Runs a RippleEffect's animation callbacks and makes the list item click wait for the ripple.
 * Start sets the animating flag and cancel or end clear it and the radius. An end without a cancel
 * clicks the target view in its parent ListView at its position among the visible rows plus the
 * first visible position.
 */
package com.solronia.camera.ui2;

import android.animation.Animator;
import android.view.View;
import android.widget.ListView;

final class RippleClickListener implements Animator.AnimatorListener {
    final RippleEffect ripple;
    /** Set by a cancel, which the animator follows with onAnimationEnd. */
    private boolean cancelled;

    RippleClickListener(RippleEffect ripple) {
        this.ripple = ripple;
    }

    @Override
    public final void onAnimationCancel(Animator animation) {
        cancelled = true;
        // The radius is reset here and again at end, which follows the cancel.
        ripple.setRadius(0);
        ripple.animating = false;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        ripple.setRadius(0);
        View view = (View) ripple.targetView.get();
        // The parent must be a ListView; any other parent makes the cast throw.
        if (!cancelled && view != null && view.getParent() != null) {
            ListView l = (ListView) view.getParent();
            int first = l.getFirstVisiblePosition();
            int childIndex = -1;
            // Scans the visible rows; with first visible 10 and the view at index 2, the click
            // goes to position 12.
            for (int i = 0; i < l.getChildCount(); i++) {
                if (view == l.getChildAt(i)) {
                    childIndex = i;
                }
            }
            if (childIndex != -1 && l != null) {
                l.performItemClick(view, childIndex + first, l.getItemIdAtPosition(childIndex + first));
                // Lays the list out again after the click handler has run.
                l.requestLayout();
            }
        }
        ripple.animating = false;
    }

    @Override
    public final void onAnimationRepeat(Animator animation) { }

    @Override
    public final void onAnimationStart(Animator animation) {
        ripple.animating = true;
    }
};
