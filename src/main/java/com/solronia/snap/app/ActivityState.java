package com.solronia.snap.app;

/**
 * One page of the activity's state stack (see StateManager).
 */
public class ActivityState {
    /**
     * Called by StateManager.stopAll when the activity stops.
     */
    protected void onStop() {
    }
}
