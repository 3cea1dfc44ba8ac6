/*
 * Clears the disk stores of the reduced and gallery thumbnail caches in the background. It then
 * dismisses the settings progress dialog and sets both thumbnail refresh flags in preferences.
 * Cancellation only dismisses the dialog.
 */
package com.tormelor.android.imagereduce.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.tormelor.android.imagereduce.util.ThumbnailCache;

public class ThumbnailRefreshTask extends AsyncTask<Context, Void, Void>
{
	final SettingActivity activity;
	public ThumbnailRefreshTask(SettingActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	protected void onPostExecute(Void result)
	{
		onRefreshDone(result);
	}

	@Override
	protected void onCancelled()
	{
		activity.dismissProgress();
	}

	@Override
	protected Void doInBackground(Context... params)
	{
		return refreshThumbnails(params);
	}

	protected Void refreshThumbnails(Context... params)
	{
		final Context context = params[0];
		ThumbnailCache reducedCache = new ThumbnailCache(context, null, "reduced");
		ThumbnailCache galleryCache = new ThumbnailCache(context, null, "gallery");
		// Each cache's disk store is closed before any clearing starts, so every store is shut
		// when it is cleared.
		reducedCache.closeDisk();
		galleryCache.closeDisk();

		reducedCache.clearDisk();
		galleryCache.clearDisk();
		return null;
	}

	protected void onRefreshDone(Void result)
	{
		activity.dismissProgress();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		SharedPreferences.Editor e = prefs.edit();
		// The same two flags are set after file deletion, so both paths signal a thumbnail refresh
		// in the same way.
		e.putBoolean("thumbnail_refresh0", true);
		e.putBoolean("thumbnail_refresh1", true);
		e.commit();
	}
}
