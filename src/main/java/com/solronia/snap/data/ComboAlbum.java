/*
 * Presents several MediaSets of one bucket as one leaf album. Counts are summed, and pages come
 * from merging each set's leading items and sorting them with the comparator. Deletes go to every
 * set, and the album's version moves forward whenever any child's version passes it. The name
 * comes from the first set, so sets must hold at least one entry.
 */
package com.solronia.snap.data;

import com.solronia.snap.util.BucketIds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The image and video albums of one bucket seen as one album, merged in comparator order.
 */
public class ComboAlbum extends MediaSet {
    private final Comparator<LocalMediaObject> comparator;
    private final MediaSet[] sets;
    private final int bucketId;

    public ComboAlbum(MediaPath path, Comparator<LocalMediaObject> comparator, MediaSet[] sets,
                      int bucketId) {
        // Takes a fresh number from the shared counter, which is above the versions the children
        // held when they were built.
        super(path, nextVersion());
        this.comparator = comparator;
        this.sets = sets;
        this.bucketId = bucketId;
    }

    @Override
    public String getName() {
        return sets[0].getName();
    }

    @Override
    public int getMediaItemCount() {
        int count = 0;
        for (MediaSet set : sets) {
            count += set.getMediaItemCount();
        }
        return count;
    }

    /**
     * Each set's first start + count items hold the merged list's first start + count.
     */
    @Override
    public ArrayList<LocalMediaObject> getMediaItem(int start, int count) {
        ArrayList<LocalMediaObject> all = new ArrayList<LocalMediaObject>();
        for (MediaSet set : sets) {
            // Any merged position below start + count comes from some set's first start + count
            // items. For example, start 10 with count 5 reads 15 items from each set.
            all.addAll(set.getMediaItem(0, start + count));
        }
        Collections.sort(all, comparator);
        // If the sets hold fewer items than start, both bounds clamp to the list size and an empty
        // list comes back.
        int end = Math.min(start + count, all.size());
        // Copies the subList so the result is not a view onto the larger sorted list.
        return new ArrayList<LocalMediaObject>(all.subList(Math.min(start, end), end));
    }

    /**
     * Versions come from one rising counter, so a child above this one changed since.
     */
    @Override
    public long getDataVersion() {
        boolean changed = false;
        for (MediaSet set : sets) {
            // Compares each child with this album's last version; any child above it counts as a
            // change.
            if (set.getDataVersion() > dataVersion) {
                changed = true;
            }
        }
        if (changed) {
            // A new number from the shared counter puts the album above every child version seen
            // here, so the same change is not counted again on the next call.
            dataVersion = nextVersion();
        }
        return dataVersion;
    }

    @Override
    public void delete() {
        for (MediaSet set : sets) {
            set.delete();
        }
    }

    @Override
    public boolean isLeaf() {
        return true;
    }

    @Override
    public boolean isCameraAlbum() {
        return bucketId == BucketIds.CAMERA;
    }
}
