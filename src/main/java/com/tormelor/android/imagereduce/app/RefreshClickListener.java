package com.tormelor.android.imagereduce.app;

import android.content.DialogInterface;

class RefreshClickListener implements DialogInterface.OnClickListener
{
	final SettingActivity activity;
	
	RefreshClickListener(SettingActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		activity.showProcessingProgress();

		// clear thumbnails.
		if (activity.settingsBackup != null)
		{
			// Any earlier refresh task is cancelled and replaced. The new one is given the
			// application context.
			try { activity.settingsBackup.cancel(true); } catch (Exception e) { }
			activity.settingsBackup = null;
		}
		activity.settingsBackup = new ThumbnailRefreshTask(activity);
		activity.settingsBackup.execute(activity.getApplicationContext());
	}
}
