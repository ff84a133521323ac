package com.solronia.camera.ui2;

/**
 * Marker interface for layout notification helpers.
 */
public interface Layoutable {

}
