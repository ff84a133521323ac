/*
 * Creates the storage directory when the message queue goes idle; returning false removes this
 * handler after its first run.
 */
package com.solronia.camera;

import android.os.MessageQueue;

final class IdleHandlerCallback implements MessageQueue.IdleHandler {
    final PhotoModule module;

    IdleHandlerCallback(final PhotoModule module) {
        this.module = module;
    }

    @Override
    public final boolean queueIdle() {
        CameraStorage.createAndroDirectory();
        return false;
    }
}
