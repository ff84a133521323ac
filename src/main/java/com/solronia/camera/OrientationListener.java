package com.solronia.camera;

final class OrientationListener implements OrientationCallback {
    final PhotoModule module;

    OrientationListener(final PhotoModule module) {
        this.module = module;
    }

    @Override
    public final void onExposure(final int iso, final float shutterRate, final int aeState) {
        this.module.exposureIso = iso;
        this.module.inverseExposureTime = shutterRate;
        this.module.aeState = aeState;
        // The exposure values are stored first, then message 31 hands the update to the handler.
        this.module.mHandler.sendEmptyMessage(31);
    }
}
