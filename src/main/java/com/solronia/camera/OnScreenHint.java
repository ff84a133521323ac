/*
 * Shows a View as a non-focusable, non-touchable panel window through WindowManager. The window is
 * placed by gravity, margins and pixel offsets. Callers set view, then show() attaches it and
 * hide() detaches it. Both are synchronized on the instance. cancel() posts hideTask to the
 * Handler bound to the constructing thread's looper.
 */
package com.solronia.camera;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.solronia.snap.R;

public final class OnScreenHint {
    private final WindowManager windowManager;
    private final WindowManager.LayoutParams layoutParams;
    int gravity;
    float horizontalMargin;
    float verticalMargin;
    /**
     * view is the next one to show; currentView is the attached one, or null when nothing is
     * shown.
     */
    View view;
    View currentView;

    OnScreenHint(Context context) {
        gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        layoutParams = new WindowManager.LayoutParams();
        mHandler = new Handler();
        showTask = new ShowHintTask(this);
        hideTask = new HideHintTask(this);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // yOffset comes from a dimension resource, while xOffset stays 0 unless it is assigned.
        yOffset = context.getResources().getDimensionPixelSize(R.dimen.hint_y_offset);
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        // The window is neither focusable nor touchable, so it never takes input from the app.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.windowAnimations = R.style.Animation_OnScreenHint;
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        layoutParams.setTitle("OnScreenHint");
    }
    final Handler mHandler;
    final Runnable showTask;
    private final Runnable hideTask;

    public final void cancel() {
        mHandler.post(hideTask);
    }

    final synchronized void show() {
        // Showing the view that is already current is a no-op, so repeated calls never re-add it.
        if (currentView == view) {
            return;
        }
        // Java monitors are reentrant, so calling synchronized hide() here does not block. It
        // detaches any earlier view.
        hide();
        currentView = view;
        int i = gravity;
        layoutParams.gravity = i;
        // Fill gravity on an axis sets that axis's weight to 1. The weight then stays set for
        // later show() calls.
        if ((i & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.FILL_HORIZONTAL) {
            layoutParams.horizontalWeight = 1.0F;
        }
        if ((i & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.FILL_VERTICAL) {
            layoutParams.verticalWeight = 1.0F;
        }
        layoutParams.x = xOffset;
        layoutParams.y = yOffset;
        layoutParams.verticalMargin = verticalMargin;
        layoutParams.horizontalMargin = horizontalMargin;
        // A view that still has a parent is removed first, since addView expects a view without
        // one.
        if (currentView.getParent() != null) {
            windowManager.removeView(currentView);
        }
        windowManager.addView(currentView, layoutParams);
    }

    final synchronized void hide() {
        // Only a view that has a parent is removed, but currentView is cleared either way.
        if (currentView != null) {
            if (currentView.getParent() != null) {
                windowManager.removeView(currentView);
            }
            currentView = null;
        }
    }
    int xOffset;
    int yOffset;
}
