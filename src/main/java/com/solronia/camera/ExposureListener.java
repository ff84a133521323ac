package com.solronia.camera;

final class ExposureListener implements ExposureCallback {
    final PhotoModule module;

    ExposureListener(final PhotoModule module) {
        this.module = module;
    }

    @Override
    public final void onExposure(final int iso, final float shutterRate, final int aeState) {
        this.module.maxZoom = iso;
        this.module.zoomRatio = shutterRate;
        this.module.currentZoom = aeState;
        // The exposure values are stored first, then message 31 hands the update to the handler.
        this.module.mHandler.sendEmptyMessage(31);
    }
}
