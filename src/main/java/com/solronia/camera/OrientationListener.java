package com.solronia.camera;

final class OrientationListener implements OrientationCallback {
    final PhotoModule module;

    OrientationListener(final PhotoModule module) {
        this.module = module;
    }

    @Override
    public final void onExposure(final int maxZoom, final float zoomRatio, final int currentZoom) {
        this.module.exposureIso = maxZoom;
        this.module.inverseExposureTime = zoomRatio;
        this.module.aeState = currentZoom;
        // The zoom values are stored first, then message 31 hands the update to the handler.
        this.module.mHandler.sendEmptyMessage(31);
    }
}
