package com.solronia.camera;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;

import com.solronia.snap.R;

/**
 * Floating hint shown through WindowManager. The hint is positioned by gravity, offsets and
 * margins.
 */
public final class OnScreenHint {
    private final WindowManager windowManager;
    private final WindowManager.LayoutParams layoutParams;
    int gravity;
    float horizontalMargin;
    float verticalMargin;
    View view;
    View currentView;

    OnScreenHint(Context context) {
        // 81 is bottom | center-horizontal gravity.
        gravity = 81;
        layoutParams = new WindowManager.LayoutParams();
        mHandler = new Handler();
        showTask = new ShowHintTask(this);
        hideTask = new HideHintTask(this);
        windowManager = (WindowManager) context.getSystemService("window");
        yOffset = context.getResources().getDimensionPixelSize(R.dimen.hint_y_offset);
        // -2 is WRAP_CONTENT in both dimensions.
        layoutParams.height = -2;
        layoutParams.width = -2;
        // 24 makes the window neither focusable nor touchable, so it never takes input from the
        // app.
        layoutParams.flags = 24;
        layoutParams.format = -3;
        layoutParams.windowAnimations = R.style.Animation_OnScreenHint;
        layoutParams.type = 1000;
        layoutParams.setTitle("OnScreenHint");
    }
    final Handler mHandler;
    final Runnable showTask;
    private final Runnable hideTask;

    /**
     * Hiding is posted so it runs on the handler's thread.
     */
    public final void cancel() {
        mHandler.post(hideTask);
    }

    final synchronized void show() {
label0:
        {
            // Same view already showing: nothing to do.
            if (currentView == view) {
                break label0;
            }
            hide();
            currentView = view;
            int i = gravity;
            layoutParams.gravity = i;
            // Fill gravity on an axis gets weight 1 so the hint stretches along it.
            if ((i & 7) == 7) {
                layoutParams.horizontalWeight = 1.0F;
            }
            if ((i & 0x70) == 112) {
                layoutParams.verticalWeight = 1.0F;
            }
            layoutParams.x = xOffset;
            layoutParams.y = yOffset;
            layoutParams.verticalMargin = verticalMargin;
            layoutParams.horizontalMargin = horizontalMargin;
            // addView rejects a view that is already attached, so detach it first.
            if (currentView.getParent() != null) {
                windowManager.removeView(currentView);
            }
            windowManager.addView(currentView, layoutParams);
        }
    }

    final synchronized void hide() {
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
