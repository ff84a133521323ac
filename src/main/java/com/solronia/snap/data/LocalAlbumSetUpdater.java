/*
 * Posted to the main looper by LocalAlbumSet.onFutureDone. Running it calls reloadAlbums on the
 * set.
 */
package com.solronia.snap.data;

final class LocalAlbumSetUpdater implements Runnable {
    final LocalAlbumSet albumSet;

    LocalAlbumSetUpdater(LocalAlbumSet albumSet) {
        this.albumSet = albumSet;
    }

    @Override
    public void run() {
        albumSet.reloadAlbums();
    }
}
