/*
 * Opens or collapses pasmView on a click. When its x scale is exactly 1, it is moved over the
 * clicked button and a 500 ms overshoot animation drives its size from 0 to 1. The menu button
 * slides aside unless the top-left menu layout is set; at any other scale the module collapses the
 * view.
 */
package com.solronia.camera;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.OvershootInterpolator;

import com.solronia.snap.R;

final class MenuToggleClickListener implements View.OnClickListener {
    final PhotoModule module;

    MenuToggleClickListener(final PhotoModule module) {
        this.module = module;
    }

    @Override
    public final void onClick(final View v) {
        final View p = (View)v.getParent();
        if (this.module.pasmView.getScaleX() == 1f) {
            // The offset is what would put v centred in its parent: parent width 1000, v width 100
            // at x 50 give 500 - 50 - 50 = 400.
            this.module.pasmView.animate()
                    .translationX(p.getWidth()/2 - v.getWidth()/2 - v.getX())
                    .translationY(p.getHeight()/2 - v.getHeight()/2 - v.getY());
            final ObjectAnimator oa = ObjectAnimator.ofFloat(this.module.pasmView, "size", 0f, 1f);
            oa.setInterpolator(new OvershootInterpolator());
            oa.setDuration(500);
            oa.start();
            if (!this.module.activity.getResources().getBoolean(R.bool.topleftmenu)) {
                if (CameraUtil.getLayoutOrientation(this.module.activity) == 0) {
                    this.module.menuButton.animate()
                            .translationY(v.getHeight());
                } else {
                    this.module.menuButton.animate()
                            .translationX(v.getWidth());
                }
            }
        } else {
            this.module.collapsePasmView();
        }
    }
}
