// Stands in for the filtershow rendering environment: the settings one render runs with.
package com.solronia.snap.filtershow.pipeline;

import com.solronia.snap.filtershow.filters.FiltersManager;

public class FilterEnvironment {
    public int quality;
    public float scaleFactor;
    public FiltersManager filtersManager;
    public ImagePreset imagePreset;
}
