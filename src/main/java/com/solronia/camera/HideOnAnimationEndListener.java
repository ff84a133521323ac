/*
 * Sets the activity's fadingView to INVISIBLE when the animation it listens to ends. Starts and
 * repeats of the animation are ignored.
 */
package com.solronia.camera;

import android.view.View;
import android.view.animation.Animation;

final class HideOnAnimationEndListener 
	implements Animation.AnimationListener
{
	final ActivityBase activity;
	
	HideOnAnimationEndListener(ActivityBase activity)
	{
		this.activity = activity;
	}

  public final void onAnimationEnd(Animation animation) {
    // The view keeps its layout space after fading.
    activity.fadingView.setVisibility(View.INVISIBLE);
  }

  public final void onAnimationRepeat(Animation animation)
{
  }

  public final void onAnimationStart(Animation animation)
  {
  }
}
