/*
 * remainingSeconds is the only counting state. startCountDown shows the view and calls
 * updateCount, which displays the number and posts message 1 to CountDownHandler a second later.
 * cancelCountDown removes that message and zeroes the count, so isCountingDown turns false without
 * the listener running.
 */
package com.solronia.camera.ui2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * Self-timer: shows the seconds left, counts down once a second and, at zero, hides and runs the
 * listener (the capture).
 */
public class CountDownView extends TextView {
    int remainingSeconds;
    private Runnable listener;
    private final CountDownHandler handler = new CountDownHandler(this);

    public CountDownView(Context context) {
        this(context, null);
    }

    public CountDownView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startCountDown(int seconds, Runnable onFinished) {
        // The runnable stays after a cancel and is replaced by the next start.
        listener = onFinished;
        setVisibility(View.VISIBLE);
        updateCount(seconds);
    }

    public void cancelCountDown() {
        handler.removeMessages(1);
        remainingSeconds = 0;
        setVisibility(View.INVISIBLE);
    }

    public boolean isCountingDown() {
        return remainingSeconds > 0;
    }

    void updateCount(int seconds) {
        remainingSeconds = seconds;
        // Zero or negative ends at once, so startCountDown(0, r) runs r immediately without
        // showing a number.
        if (seconds <= 0) {
            setVisibility(View.INVISIBLE);
            if (listener != null) {
                listener.run();
            }
            return;
        }
        setText(String.valueOf(seconds));
        // This delayed message is what cancelCountDown removes.
        handler.sendEmptyMessageDelayed(1, 1000);
    }
}
