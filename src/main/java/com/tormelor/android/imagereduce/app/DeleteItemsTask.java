/*
 * Deletes grid items in the background: doInBackground passes the checked positions to
 * deleteSelection, which resolves them to MediaImageInfo items, deletes each one through the
 * fragment and publishes a running count. onProgressUpdate moves the fragment's progress dialog,
 * and onPostExecute hides it, finishes the action mode and reloads the list. The fragment's
 * dialog, grid and action mode are shared state, so the dialog must exist before execute is
 * called.
 */
package com.tormelor.android.imagereduce.app;

import android.os.AsyncTask;

import com.tormelor.android.imagereduce.result.MediaImageInfo;

import java.util.ArrayList;

/**
 * Deletes the selected grid items on a background thread and reports how many are done, then
 * reloads the list.
 */
class DeleteItemsTask extends AsyncTask<int[], Integer, Void>
{
	final ImageListFragment fragment;
	
	DeleteItemsTask(ImageListFragment fragment)
	{
		this.fragment = fragment;
	}
	
	@Override
	protected void onPostExecute(Void result)
	{
		onDeleteDone(result);
	}

	@Override
	protected void onProgressUpdate(Integer... values)
	{
		updateProgress(values);
	}

	@Override
	protected void onCancelled()
	{
	}

	protected void onDeleteDone(Void result)
	{
		fragment.hideProgress();
		// actionMode may already be null if the mode was destroyed.
		if (fragment.actionMode != null)
			fragment.actionMode.finish();
		fragment.reloadItems();
	}

	@Override
	protected Void doInBackground(int[]... params)
	{
		return deleteSelection(params);
	}

	protected void updateProgress(Integer... values)
	{
		// values[0] is the running count from publishProgress, so it is 1 after the first
		// deletion.
		fragment.progressDialog.setProgress(values[0]);
	}

	protected Void deleteSelection(int[]... params)
	{
		// Only the first array passed to execute is read, and any further arrays are ignored.
		final int[] checked = params[0];
		fragment.progressDialog.setMax(checked.length);
		final ArrayList<MediaImageInfo> list = new ArrayList<MediaImageInfo>();
		// All items are collected before any deletion, so positions still refer to the grid as it
		// was. Positions with no item are skipped.
		for(int pos : checked)
		{
			MediaImageInfo item = (MediaImageInfo) fragment.gridView.getItemAtPosition(pos);
			if(item != null)
				list.add(item);
		}
		int count = 0;
		for (final MediaImageInfo item : list)
		{
			fragment.deleteItem(item, false);
			// Progress counts deleted items. The max is checked.length, so the bar can stop short
			// when positions were skipped.
			publishProgress(++count);
		}
		return null;
	}

}
