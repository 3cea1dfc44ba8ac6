/*
 * Restores saved settings when the dialog button is pressed and reports the result in a toast.
 */
package com.tormelor.android.imagereduce.app;

import android.content.DialogInterface;
import android.widget.Toast;

import com.tormelor.android.imagereduce.R;

class RestoreClickListener implements DialogInterface.OnClickListener
{
	final SettingActivity activity;
	
	RestoreClickListener(SettingActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		if (activity.restoreSettings())
		{
			Toast.makeText(activity.getApplicationContext(), R.string.settings_restore_success, Toast.LENGTH_SHORT).show();
			// The settings screen closes only after a successful restore; on failure it stays open
			// and shows a longer toast.
			activity.finish();
		}
		else
			Toast.makeText(activity.getApplicationContext(), R.string.settings_restore_failed, Toast.LENGTH_LONG).show();
	}
}
