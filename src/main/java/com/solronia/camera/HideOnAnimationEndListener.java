package com.solronia.camera;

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
    // 4 is INVISIBLE, so the view keeps its layout space after fading.
    activity.fadingView.setVisibility(4);
  }

  public final void onAnimationRepeat(Animation animation)
{
  }

  public final void onAnimationStart(Animation animation)
  {
  }
}
