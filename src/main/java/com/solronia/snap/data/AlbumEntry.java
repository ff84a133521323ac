/*
 * Immutable pair of a bucket id and its display name as read from MediaStore.
 */
package com.solronia.snap.data;

/**
 * One bucket found by LocalAlbumQuery.
 */
final class AlbumEntry {
    final int bucketId;
    final String bucketName;

    AlbumEntry(int bucketId, String bucketName) {
        this.bucketId = bucketId;
        this.bucketName = bucketName;
    }
}
