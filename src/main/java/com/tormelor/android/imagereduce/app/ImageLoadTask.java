/*
 * Refills the image list fragment's adapter from the media store in the background. onPreExecute
 * clears the adapter and turns off change notification. doInBackground queries images newest first
 * and publishes one MediaImageInfo per accepted row, and each one is added on the UI thread.
 * onPostExecute turns notification back on, refreshes the grid once and scrolls to the saved
 * position. Both completion and cancellation switch the refresh indicator off and clear the
 * fragment's loadTask.
 */
package com.tormelor.android.imagereduce.app;

import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.tormelor.android.imagereduce.result.MediaImageInfo;
import com.tormelor.android.imagereduce.util.TimeshiftFolderFilter;

class ImageLoadTask extends AsyncTask<Void, MediaImageInfo, Void>
{
	final ImageListFragment fragment;
	private final BaseActivity activity;
	private long startTime = 0;
	private final int position;
	private final boolean skipFilter;
	/**
	 * Holds updateRefreshIndicator's result; while it is false, each added image tries again to
	 * turn the indicator on.
	 */
	private boolean loading = false;
	/**
	 * Left null when skipFilter is set, in which case every row is added.
	 */
	private TimeshiftFolderFilter filter = null;

	ImageLoadTask(ImageListFragment fragment, BaseActivity activity, boolean skipFilter, int position)
	{
		this.fragment = fragment;
		this.activity = activity;
		this.skipFilter = skipFilter;
		this.position = position;
	}

	@Override
	protected void onPreExecute()
	{
		startTime = System.currentTimeMillis();
		loading = activity.updateRefreshIndicator(true);
		fragment.adapter.clear();
		// Notification stays off while rows arrive, so the grid is not redrawn after each add.
		fragment.adapter.setNotifyOnChange(false);
		if (!skipFilter)
			filter = new TimeshiftFolderFilter();
	}

	@Override
	protected void onProgressUpdate(MediaImageInfo... values)
	{
		addImage(values);
	}

	@Override
	protected void onPostExecute(Void result)
	{
		finishLoad(result);
	}

	@Override
	protected void onCancelled()
	{
		activity.updateRefreshIndicator(false);
		fragment.loadTask = null;
	}

	protected void addImage(MediaImageInfo... values)
	{
		if (!loading)
			loading = activity.updateRefreshIndicator(true);

		fragment.adapter.add(values[0]);
	}

	protected void finishLoad(Void result)
	{
		activity.updateRefreshIndicator(false);
		fragment.loadTask = null;
		fragment.retained = false;

		fragment.adapter.setNotifyOnChange(true);
		fragment.adapter.notifyDataSetChanged();
		fragment.gridView.setSelection(position);
	}

	@Override
	protected Void doInBackground(Void... params1)
	{
		fragment.adapter.prepareReload();
		final String where = fragment.buildQuery(fragment.directory);
		Cursor cur = null;
		// A null where clause means no query runs and the task finishes with an empty list.
		if (where != null)
		{
			cur = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					null, where, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
			try
			{
				if (cur != null && cur.moveToFirst())
				{
					MediaImageInfo item = null;
					do
					{
						// Checked for every row so a cancelled load stops promptly; the finally
						// block still closes the cursor.
						if (isCancelled())
							return null;

						final String path = cur.getString(cur.getColumnIndex(MediaStore.Images.Media.DATA));
						boolean add = true;
						// A row is skipped when markSeenFolder returns true for its path.
						if (filter != null)
							add = !filter.markSeenFolder(path);

						if (add)
						{
							final long id = cur.getLong(cur.getColumnIndex(MediaStore.Images.Media._ID));
							final Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
									Long.toString(id));
							final int orientation = cur.getInt(cur.getColumnIndex(MediaStore.Images.Media.ORIENTATION));
							final String latitude = cur.getString(cur.getColumnIndex(MediaStore.Images.Media.LATITUDE));
							final String longitude = cur.getString(cur.getColumnIndex(MediaStore.Images.Media.LONGITUDE));
							final long modified = cur.getLong(cur.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED));

							item = new MediaImageInfo(id, uri, path, 0, 0, orientation, modified);

							// The form with location is used only when both coordinates are
							// non-empty; width and height are passed as 0 in both forms.
							if (latitude != null && longitude != null && !latitude.isEmpty() && !longitude.isEmpty())
								item = new MediaImageInfo(id, uri, path, 0, 0, orientation, latitude, longitude,	modified);

							publishProgress(item);
						}
					}
					while (cur.moveToNext());
				}
			}
			finally
			{
				if (cur != null)
					cur.close();
			}
		}
		return null;
	}
}
