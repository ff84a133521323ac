package com.solronia.camera;

import android.view.animation.Animation;

final class HideOnAnimationEndListener 
	implements Animation.AnimationListener
{
	final ActivityBase activity;
	
	private HideOnAnimationEndListener(ActivityBase activity)
	{
		this.activity = activity;
	}

  /**
   * The byte argument is unused; it only gives access to the private constructor.
   */
  HideOnAnimationEndListener(ActivityBase activity, byte marker)
  {
  	this(activity);
  }

  public final void onAnimationEnd(Animation paramAnimation) {
    // 4 is INVISIBLE, so the view keeps its layout space after fading.
    activity.fadingView.setVisibility(4);
  }

  public final void onAnimationRepeat(Animation paramAnimation)
{
  }

  public final void onAnimationStart(Animation paramAnimation)
  {
  }
}
