/*
 * Background job that builds a LocalAlbumSet's album list. It queries bucket entries for the set's
 * media type, moves the Camera bucket to the front and Download right after it, then wraps each
 * entry as a MediaSet. It drops any album whose path key appears in the hidden list stored in
 * shared preferences.
 */
package com.solronia.snap.data;

import android.content.SharedPreferences;

import com.solronia.snap.util.BucketIds;
import com.solronia.snap.util.Job;
import com.solronia.snap.util.JobContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

final class LocalAlbumLoadJob implements Job {
    final LocalAlbumSet albumSet;

    LocalAlbumLoadJob(LocalAlbumSet albumSet) {
        this.albumSet = albumSet;
    }

    @Override
    public Object run(JobContext context) {
        AlbumEntry[] entries = LocalAlbumQuery.query(
                context, albumSet.activity.getContentResolver(), albumSet.mediaType);
        // A cancelled job returns null, which onFutureDone turns into an empty list.
        if (context.isCancelled()) {
            return null;
        }
        // move "Camera" bucket to the first, "Download" bucket to the second
        int offset;
        // Example: [A, Download, Camera] becomes [Camera, A, Download] after the first shift.
        // Offset 1 then puts Download at index 1, giving [Camera, Download, A]. Without a camera
        // bucket, Download goes to index 0.
        int index = LocalAlbumSet.findBucket(entries, BucketIds.CAMERA);
        if (index != -1) {
            offset = 1;
            LocalAlbumSet.circularShiftRight(entries, 0, index);
        } else {
            offset = 0;
        }
        index = LocalAlbumSet.findBucket(entries, BucketIds.DOWNLOAD);
        if (index != -1) {
            LocalAlbumSet.circularShiftRight(entries, offset, index);
        }
        ArrayList<MediaSet> albums = new ArrayList<MediaSet>();
        DataManager cache = albumSet.activity.getDataManager();
        SharedPreferences preferences = albumSet.activity.getAppContext().getSharedPreferences(
                "snap_hidden", 0);
        // The hidden list is one string of album path keys separated by colons.
        String hiddenAlbums = preferences.getString("hide", "");
        String[] hiddenAlbumNames = hiddenAlbums.split(":");
        Set<String> set = new HashSet<String>();
        for (String name : hiddenAlbumNames) {
            set.add(name);
        }
        for (AlbumEntry entry : entries) {
            MediaSet mediaSet = albumSet.getOrCreateAlbum(
                    cache, albumSet.mediaType, albumSet.path, entry.bucketId, entry.bucketName);
            if (!set.contains(mediaSet.getPath().key)) {
                albums.add(mediaSet);
            }
        }
        return albums;
    }
}
