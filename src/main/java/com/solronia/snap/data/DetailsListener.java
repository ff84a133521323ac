/*
 * Single callback that receives an item's details once they have been read.
 */
package com.solronia.snap.data;

/**
 * Receives an item's details on the main thread (see LocalMediaObject.updateDetails).
 */
public interface DetailsListener {
    void onDetailsAvailable(MediaDetails details);
}
