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

		// Any running cleaner is cancelled and replaced, ignoring failures. args must hold a
		// "files" string array.
		if (activity.thumbnailCleaner != null)
		{
			try { activity.thumbnailCleaner.cancel(true); } catch (Exception e) { }
			activity.thumbnailCleaner = null;
		}
		activity.thumbnailCleaner = new FileDeleteTask(activity);
		activity.thumbnailCleaner.execute(args);
	}
}
