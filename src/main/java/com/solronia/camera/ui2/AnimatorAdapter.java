package com.solronia.camera.ui2;

import android.animation.AnimatorListenerAdapter;

/**
 * Animator listener with empty callbacks, for subclasses that need only some of them.
 */
public abstract class AnimatorAdapter extends AnimatorListenerAdapter {
}
