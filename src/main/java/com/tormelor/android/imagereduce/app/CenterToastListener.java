/*
 * Shows a short toast when the widget it is registered on reports a centre event, using the
 * trimming activity as the toast's context.
 */
package com.tormelor.android.imagereduce.app;

import android.widget.Toast;

import com.tormelor.android.imagereduce.R;
import com.tormelor.android.imagereduce.widget.OnCenterListener;

class CenterToastListener implements OnCenterListener
{
	final TrimmingActivity activity;
	
	CenterToastListener(TrimmingActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onCenter()
	{
		Toast.makeText(activity, R.string.center, Toast.LENGTH_SHORT).show();
	}
}
