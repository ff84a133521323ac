package com.solronia.camera.ui2;

import android.app.Activity;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solronia.snap.R;

public final class RotateToast {

    ViewGroup rootView;
    Handler mHandler;
    public RotateLayout toastView;

    /** A {@link Runnable} to hide the toaster message. */
    private final Runnable hideRunnable = new ToastHideTask(this);

    /** The hiding delay time in milliseconds. */
    private static final long HIDE_DELAY = 5000;

    public RotateToast(Activity activity, int stringId, int orientation) {
        rootView = (ViewGroup) activity.getWindow().getDecorView();
        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated for the decor view and added to it, so the toast covers the whole window; this
        // toast's own view, not an earlier one still shown.
        toastView = (RotateLayout) inflater.inflate(R.layout.rotate_text_toast, rootView, false);
        rootView.addView(toastView);
        TextView view = (TextView) toastView.findViewById(R.id.message);

        String s = activity.getResources().getString(stringId);
        // Text starting with '<' is rendered as HTML markup; anything else is set as plain
        // resource text.
        if (s.charAt(0) == '<') {
            view.setText(Html.fromHtml(s));
        } else {
            view.setText(stringId);
        }
        toastView.setOrientation(orientation, false);
        // Bound to the looper of the constructing thread, which must have one.
        mHandler = new Handler();
    }

    public final RotateToast show() {
        toastView.setVisibility(View.VISIBLE);
        // Hides and detaches the toast 5 seconds after showing; returns this so creation and show
        // can chain.
        mHandler.postDelayed(hideRunnable, HIDE_DELAY);
        return this;
    }
}
