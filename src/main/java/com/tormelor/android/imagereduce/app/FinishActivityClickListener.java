/*
 * A dialog button listener that finishes the owning fragment's activity whichever button was
 * pressed, since the which argument is ignored.
 */
package com.tormelor.android.imagereduce.app;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

class FinishActivityClickListener implements OnClickListener {

	final ActionFragment owner;

	FinishActivityClickListener(ActionFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.getActivity().finish();
	}

}
