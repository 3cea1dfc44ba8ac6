/*
 * When a share target is chosen, disables SendActivity, marks the fragment as needing a redirect,
 * and posts message 2 to the fragment's handler five seconds later.
 */
package com.tormelor.android.imagereduce.app;

import android.content.Intent;
import android.os.Message;
import android.widget.ShareActionProvider;

import com.tormelor.android.imagereduce.util.PresetStore;

class ShareTargetListener implements ShareActionProvider.OnShareTargetSelectedListener
{
	final ImageListFragment fragment;

	ShareTargetListener(ImageListFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public boolean onShareTargetSelected(ShareActionProvider provider, Intent intent)
	{
		try
		{
			new PresetStore(fragment.getActivity().getApplicationContext()).setActivityEnabled(SendActivity.class, false);
			fragment.needsRedirect = true;
			fragment.handler.sendMessageDelayed(Message.obtain(fragment.handler, 2), 5000);
		}
		catch (Exception e) { }

		// Returning false leaves the share to the provider's normal handling; any error above is
		// ignored.
		return false;
	}
}
