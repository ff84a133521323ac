/*
 * Runnable that calls finishPanorama on the handler's controller. MainHandler passes it as the
 * message dialog's callback.
 */
package com.solronia.camera;

final class ControlsHideTask implements Runnable {
    final MainHandler handler;
    ControlsHideTask(MainHandler mainHandler) {
        super();
        handler = mainHandler;
    }

    @Override
    public final void run() {
        this.handler.controller.finishPanorama();
    }
}
