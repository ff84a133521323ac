/*
 * Handles clicks on the dialog's second button: runs the optional action, then dismisses, so the
 * action runs while the dialog is still visible.
 */
package com.solronia.camera;

import android.view.View;

final class NegativeClickListener
	implements View.OnClickListener
{
	final RotateDialogController controller;
	final Runnable negativeAction;
	
	NegativeClickListener(RotateDialogController controller, Runnable negativeAction)
	{
		this.controller = controller;
		this.negativeAction = negativeAction;
	}

	public final void onClick(View view)
	{
		if (this.negativeAction != null) 
		  this.negativeAction.run();
		
		this.controller.dismissDialog();
	}
}
