/*
 * Keeps page states in an ArrayList used as a stack with the top at the end. getTopState reads the
 * end, and stopAll calls onStop on every entry from top to bottom.
 */
package com.solronia.snap.app;

import java.util.ArrayList;

/**
 * Stack of the activity's page states; the last entry is the top (visible) state.
 */
public class StateManager {
    /**
     * Callers change the list directly, and the last element must stay the visible state.
     */
    public final ArrayList<ActivityState> stateStack = new ArrayList<ActivityState>();

    /**
     * Returns null when the stack is empty.
     */
    public ActivityState getTopState() {
        if (stateStack.isEmpty()) {
            return null;
        }
        return stateStack.get(stateStack.size() - 1);
    }

    /**
     * Stops every state on the stack, top first.
     */
    public void stopAll() {
        for (int i = stateStack.size() - 1; i >= 0; i--) {
            stateStack.get(i).onStop();
        }
    }
}
