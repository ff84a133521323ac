/*
 * Forwards a changed index to applyValue only while panoramaState is 1; in any other state the
 * change is dropped.
 */
package com.solronia.camera;

final class ValueChangeListener implements ValueListener {
    final VideoModule controller;
    ValueChangeListener(VideoModule module) {
        super();
        controller = module;
    }

    @Override
    public final void onValueChanged(int index) {
        if (controller.panoramaState == 1) {
            controller.applyValue(index);
        }
    }
}
