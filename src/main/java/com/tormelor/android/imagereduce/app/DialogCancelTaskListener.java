/*
 * When the dialog is cancelled, this asks the owner's reduce task, if one exists, to cancel, and
 * then clears the owner's reference to it.
 */
package com.tormelor.android.imagereduce.app;

import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;

class DialogCancelTaskListener implements OnCancelListener {

	final ActionFragment owner;

	DialogCancelTaskListener(ActionFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (owner.reduceTask != null) {
			owner.reduceTask.cancel(true);
		}
		owner.reduceTask = null;
	}
}
