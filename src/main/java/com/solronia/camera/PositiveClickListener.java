/*
 * Handles clicks on the dialog's first button: runs the optional action, then dismisses, so the
 * action runs while the dialog is still visible.
 */
package com.solronia.camera;

import android.view.View;

final class PositiveClickListener
	implements View.OnClickListener
{
	final RotateDialogController controller;
	final Runnable positiveAction;
	
	PositiveClickListener(RotateDialogController controller, Runnable positiveAction)
	{
		this.controller = controller;
		this.positiveAction = positiveAction;
	}

	public final void onClick(View v)
	{
		if (this.positiveAction != null) 
		  this.positiveAction.run();
		
		this.controller.dismissDialog();
	}
}
