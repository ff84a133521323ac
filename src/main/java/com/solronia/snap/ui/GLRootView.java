/*
 * A GLSurfaceView that records whether a renderer has been set and, until one is, runs queued work
 * directly and ignores render requests.
 */
package com.solronia.snap.ui;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/**
 * GL view of the camera screen. Work queued before a renderer (and so a GL thread) exists runs at
 * once on the caller's thread, so a caller waiting for it is never left blocked.
 */
public class GLRootView extends GLSurfaceView {
    private boolean hasRenderer;

    public GLRootView(Context context) {
        super(context);
    }

    public GLRootView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setRenderer(Renderer renderer) {
        super.setRenderer(renderer);
        // Set after super.setRenderer, which starts the GL thread, so queueEvent never hands work
        // to a thread that does not exist yet.
        hasRenderer = true;
    }

    @Override
    public void queueEvent(Runnable r) {
        if (hasRenderer) {
            super.queueEvent(r);
        } else {
            r.run();
        }
    }

    @Override
    public void requestRender() {
        // Before a renderer exists there is nothing to draw, so the request is dropped.
        if (hasRenderer) {
            super.requestRender();
        }
    }
}
