/*
 * Deletes a list of image files in the background, removing each file's media store entry and then
 * the file itself, while a progress dialog of the settings activity counts finished files. When
 * all are done it dismisses the dialog and raises the two thumbnail refresh flags in shared
 * preferences. Cancellation only dismisses the dialog.
 */
package com.tormelor.android.imagereduce.app;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import java.io.File;

public class FileDeleteTask extends AsyncTask<Bundle, Integer, Void>
{
	final SettingActivity activity;
	
	public FileDeleteTask(SettingActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	protected void onPostExecute(Void result)
	{
		onDeleteDone(result);
	}

	@Override
	protected void onProgressUpdate(Integer... values)
	{
		onDeleteProgress(values);
	}

	@Override
	protected void onCancelled()
	{
		activity.dismissProgress();
	}

	@Override
	protected Void doInBackground(Bundle... params)
	{
		return deleteFiles(params);
	}

	protected Void deleteFiles(Bundle... params)
	{
		final Bundle args = params[0];
		final String[] files = args.getStringArray("files");
		// The dialog's maximum is the file count, so with three files progress goes to 1, 2 and 3
		// as each file finishes.
		activity.progressDialog.setMax(files.length);
		for (int i = 0; i < files.length; i++)
		{
			final File f = new File(files[i]);
			final ContentResolver cr = activity.getContentResolver();
			// Only the first row whose DATA column matches the exact path is removed.
			Cursor c = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				null, MediaStore.Images.Media.DATA + " = ?", new String[]{ f.getPath() }, null);
			// Any failure in finding or deleting the media store row is ignored, and the file on
			// disk is still deleted below.
			try
			{
				c.moveToFirst();
				Uri uri = ContentUris.appendId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon(),
					c.getLong(c.getColumnIndex(MediaStore.Images.Media._ID))).build();
				cr.delete(uri, null, null);
			}
			catch (Exception e) { }
			finally
			{
				if (c != null)
					c.close();
			}

			f.delete();
			publishProgress(i + 1);
		}
		return null;
	}
	
	protected void onDeleteProgress(Integer... values)
	{
		activity.progressDialog.setProgress(values[0]);
	}

	protected void onDeleteDone(Void result)
	{
		activity.dismissProgress();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		SharedPreferences.Editor e = prefs.edit();
		e.putBoolean("thumbnail_refresh0", true);
		e.putBoolean("thumbnail_refresh1", true);
		e.commit();
	}
}
