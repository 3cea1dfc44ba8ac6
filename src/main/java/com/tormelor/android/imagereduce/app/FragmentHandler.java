/*
 * Handles any message by re-enabling SendActivity through PresetStore, but only if the fragment
 * still exists and is attached to an activity.
 */
package com.tormelor.android.imagereduce.app;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.tormelor.android.imagereduce.util.PresetStore;

import java.lang.ref.WeakReference;

class FragmentHandler extends Handler
{
	/**
	 * Weak, so a pending message does not keep a destroyed fragment in memory.
	 */
	private final WeakReference<ImageListFragment> fragmentRef;

	public FragmentHandler(ImageListFragment fragment)
	{
		fragmentRef = new WeakReference<>(fragment);
	}

	@Override
	public void handleMessage(Message msg)
	{
		ImageListFragment fragment = fragmentRef.get();
		if(fragment != null)
		{
			final Context context = fragment.getActivity();
			if(context != null)
			{
				try
				{
					new PresetStore(context.getApplicationContext()).setActivityEnabled(SendActivity.class, true);
				}
				catch (Exception e) { }
			}
		}
	}
}
