package com.solronia.camera;

/**
 * Forwards values only while panoramaState is 1; all others are ignored.
 */
final class ValueChangeListener implements ValueListener {
    final VideoModule controller;
    ValueChangeListener(VideoModule version) {
        super();
        controller = version;
    }

    @Override
    public final void onValueChanged(int index) {
        if (controller.panoramaState == 1) {
            controller.applyValue(index);
        }
    }
}
