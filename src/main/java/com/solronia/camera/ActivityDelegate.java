/*
 * Connects ActivityBase to the camera bridge. Lifecycle, key, input-blocking, readiness and render
 * requests go straight to the activity, while the preview view is built lazily and cached.
 * BuildFlags.HAS_LIVE_PREVIEW chooses between a live CameraStateHolder and a static bitmap view,
 * and usesBitmapView reports the same choice. clearView drops the cached view so the next
 * getPreviewView call builds a fresh one. The listener is optional, and its helpers do nothing
 * until setListener supplies one.
 */
package com.solronia.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.solronia.snap.R;
import com.solronia.snap.app.CameraBridge;
import com.solronia.snap.app.BridgeListener;
import com.solronia.snap.common.BuildFlags;
import com.solronia.snap.ui.PreviewView;

final class ActivityDelegate extends CameraBridge implements CameraHost {
    final ActivityBase activity;
    PreviewView previewView;
    /**
     * Null until setListener is called; notifyListenerChanged and setListenerEnabled check for
     * that first.
     */
    BridgeListener listener;
    
    ActivityDelegate(ActivityBase activity) {
        this.activity = activity;
    }
    
    void notifyListenerChanged() {
        if (this.listener != null) {
            this.listener.onChanged();
        }
    }

    void setListenerEnabled(boolean enabled) {
        if (this.listener != null) {
            this.listener.setEnabled(enabled);
        }
    }

	@Override
	public final void setListener(BridgeListener listener) {
		this.listener = listener;
	}
	
	@Override
	public final PreviewView getPreviewView(Context context) {
        // The context is used only when a view is built; later calls return the cached view and
        // ignore the context they pass.
        if (this.previewView == null) {
            if (BuildFlags.HAS_LIVE_PREVIEW) {
                this.previewView = new CameraStateHolder(this, context);
            }
            else {
                // Without a live preview a static placeholder image is shown
                Bitmap bitmap = BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.placeholder_camera);
                this.previewView = new BitmapPreviewView(bitmap);
            }
        }
        return this.previewView;
    }
    
    @Override
	public final void onResume() {
		this.activity.handleResume();
	} 

	@Override
	public final void onPause() {
		this.activity.handlePause();
	}
	
	@Override
	public final void onStop() {
		this.activity.handleStop();
	}
	
    @Override
    public final void clearView() {
        this.previewView = null;
    }
    
	@Override
    public final boolean isReady() {
        return activity.isCameraReady();
    }
	
	@Override
    public final boolean usesBitmapView() {
        return !BuildFlags.HAS_LIVE_PREVIEW;
    }

	@Override
    public final boolean handleKey(int keyCode, int repeatCount) {
        return this.activity.handleKey(keyCode, repeatCount);
    }

	@Override
	public final void setBlocked(boolean shouldBlock) {
		activity.setInputBlocked(shouldBlock);
	}

    @Override
    public final void requestRender() {
        activity.renderView.requestRender();
    }
}
