/*
 * Stores a chosen directory as the reduce_dir preference when it is writable and differs from the
 * current one; otherwise it asks the settings activity to show a directory error.
 */
package com.tormelor.android.imagereduce.app;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.tormelor.android.imagereduce.app.dialog.DirectorySelectListener;

import java.io.File;
import java.io.IOException;

class DirectoryChooserListener implements DirectorySelectListener
{
	final SettingActivity activity;
	private final String currentPath;
	
	DirectoryChooserListener(SettingActivity activity, String currentPath)
	{
		this.activity = activity;
		this.currentPath = currentPath;
	}	

	@Override
	public void onDirectorySelected(File directory)
	{
		if (directory.canWrite()) {
			try {
				// The canonical form resolves '.', '..' and symbolic links, so two spellings of
				// the current directory count as equal and nothing is written.
				String path = directory.getCanonicalPath();
				if (!path.equals(currentPath)) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
					SharedPreferences.Editor e = prefs.edit();
					e.putString("reduce_dir", path);
					e.commit();
				}
			}
			catch (IOException e) {
				activity.showDirectoryError();
			}
		}
		else
			activity.showDirectoryError();
	}
}
