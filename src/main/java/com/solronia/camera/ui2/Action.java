/*
 * Implementations hold the work of one menu item.
 */
package com.solronia.camera.ui2;

/**
 * What a pie menu item does when it is chosen.
 */
public interface Action {
    void execute();
}
