/*
 * Shows a processing dialog and starts a background task that clears the thumbnail caches,
 * replacing any earlier refresh task.
 */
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
		if (activity.thumbnailRefreshTask != null)
		{
			// A task instance runs only once, so the old one is cancelled with interruption and a
			// new one is created.
			try { activity.thumbnailRefreshTask.cancel(true); } catch (Exception e) { }
			activity.thumbnailRefreshTask = null;
		}
		activity.thumbnailRefreshTask = new ThumbnailRefreshTask(activity);
		activity.thumbnailRefreshTask.execute(activity.getApplicationContext());
	}
}
