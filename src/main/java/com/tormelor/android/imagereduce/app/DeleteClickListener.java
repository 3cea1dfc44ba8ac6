/*
 * Confirm-button handler that starts background deletion of the files named in its argument
 * bundle.
 */
package com.tormelor.android.imagereduce.app;

import android.content.DialogInterface;
import android.os.Bundle;

class DeleteClickListener implements DialogInterface.OnClickListener
{
	final SettingActivity activity;
	private final Bundle args;
	
	DeleteClickListener(SettingActivity activity, Bundle args)
	{
		this.activity = activity;
		this.args = args;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		activity.showRemovingProgress();

		// An AsyncTask runs only once, so any earlier task is cancelled, with interruption, and a
		// fresh one replaces it.
		if (activity.fileDeleteTask != null)
		{
			try { activity.fileDeleteTask.cancel(true); } catch (Exception e) { }
			activity.fileDeleteTask = null;
		}
		activity.fileDeleteTask = new FileDeleteTask(activity);
		activity.fileDeleteTask.execute(args);
	}
}
