/*
 * A FilenameFilter that compares, case-sensitively, each name's part before its first dot, or the
 * whole name when it has no dot, with a fixed base name.
 */
package com.solronia.snap.filtershow.tools;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts files whose name up to the first dot is the base name: "IMG_1" takes "IMG_1.jpg" and
 * "IMG_1.tmp.png" but not "IMG_10.jpg".
 */
public class NameFilter implements FilenameFilter {
    private final String baseName;

    public NameFilter(String baseName) {
        this.baseName = baseName;
    }

    @Override
    public boolean accept(File dir, String name) {
        int pos = name.indexOf('.');
        // ".edits" yields an empty base, so it matches only an empty baseName.
        return (pos == -1 ? name : name.substring(0, pos)).equals(baseName);
    }
}
