/*
 * Finishes a PasmView press animation. On cancel or on end it clears the highlight by sending -1.
 * Only an end that was not cancelled reports the selected item's value, and only when the
 * selection moved away from startIndex.
 */
package com.solronia.camera.ui2;

import android.animation.Animator;

final class PressAnimatorListener implements Animator.AnimatorListener {
    final PasmView view;
    boolean cancelled;

    PressAnimatorListener(final PasmView view) {
        super();
        this.view = view;
        this.cancelled = false;
    }

    @Override
    public final void onAnimationCancel(final Animator animator) {
        this.cancelled = true;
        if (this.view.listener != null) {
            this.view.listener.onTabHighlighted(-1);
        }
    }

    @Override
    public final void onAnimationEnd(final Animator animator) {
        if (!this.cancelled) {
            if (this.view.listener != null) {
                this.view.listener.onTabHighlighted(-1);
            }
            // A press that ends on the tab where it started sends no selection.
            if (this.view.selectedIndex != this.view.startIndex && this.view.listener != null) {
                this.view.listener.onTabSelected(this.view.items.get(this.view.selectedIndex).value);
            }
        }
    }

    @Override
    public final void onAnimationRepeat(final Animator animator) {
    }

    @Override
    public final void onAnimationStart(final Animator animator) {
    }
}
