// Stands in for the filtershow filter registry (its filters were native/RenderScript code):
// keeps the names of the registered looks, borders, tools and effects.
package com.solronia.snap.filtershow.filters;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;

public class FiltersManager {
    private static FiltersManager manager;
    private static Resources resources;
    private final ArrayList<String> looks = new ArrayList<>();
    private final ArrayList<String> others = new ArrayList<>();

    public static synchronized FiltersManager getManager() {
        if (manager == null) {
            manager = new FiltersManager();
        }
        return manager;
    }

    public static void setResources(Resources res) {
        resources = res;
    }

    public ArrayList<String> getLooks() {
        return looks;
    }

    public void addLooks(Context context) {
        looks.add("grayscale");
        looks.add("sepia");
        looks.add("negative");
    }

    public void addBorders() {
        others.add("border");
    }

    public void addTools(Context context) {
        others.add("crop");
    }

    public void addEffects() {
        others.add("contrast");
        others.add("brightness");
    }
}
