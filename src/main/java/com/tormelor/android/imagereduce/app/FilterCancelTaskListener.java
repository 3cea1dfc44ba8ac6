/*
 * On dialog cancel, this requests cancellation of the FilteringActivity's reduce task if one is
 * set. It then clears that reference, so the activity holds no task afterwards.
 */
package com.tormelor.android.imagereduce.app;

import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;

class FilterCancelTaskListener implements OnCancelListener {

	final FilteringActivity activity;

	FilterCancelTaskListener(FilteringActivity activity) {
		this.activity = activity;
	}


	@Override
	public void onCancel(DialogInterface dialog) {
		if (activity.reduceTask != null) {
			try {
				activity.reduceTask.cancel(true);
			} catch (Exception e) {
				//何もしない
			}
		}
		activity.reduceTask = null;
	}

}
