/*
 * Abstract link between a host page and the camera. It supplies the preview view, follows the
 * host's resume, pause and stop, takes key presses and can block input; setListener connects the
 * BridgeListener it reports to.
 */
package com.solronia.snap.app;

import android.content.Context;

import com.solronia.snap.ui.PreviewView;

/**
 * What a host page sees of the camera: its preview view, lifecycle, keys and input blocking.
 */
public abstract class CameraBridge {
    public abstract void setListener(BridgeListener listener);

    public abstract PreviewView getPreviewView(Context context);

    public abstract void onResume();

    public abstract void onPause();

    public abstract void onStop();

    public abstract void clearView();

    public abstract boolean usesBitmapView();

    public abstract boolean handleKey(int keyCode, int repeatCount);

    public abstract void setBlocked(boolean shouldBlock);
}
