/*
 * Runs the settings backup when a dialog button is pressed and reports the result in a toast.
 */
package com.tormelor.android.imagereduce.app;

import android.content.DialogInterface;
import android.widget.Toast;

import com.tormelor.android.imagereduce.R;

class BackupClickListener implements DialogInterface.OnClickListener
{
	final SettingActivity activity;
	
	BackupClickListener(SettingActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// backupSettings reports success as a boolean; the failure toast stays on screen longer
		// (LENGTH_LONG) than the success toast.
		if (activity.backupSettings())
			Toast.makeText(activity.getApplicationContext(), R.string.settings_backup_success, Toast.LENGTH_SHORT).show();
		else
			Toast.makeText(activity.getApplicationContext(), R.string.settings_backup_failed, Toast.LENGTH_LONG).show();
	}
}
