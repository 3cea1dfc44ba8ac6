/*
 * Accepts files whose extension, as returned by FileUtils.getExtension, is .jpg or .jpeg in any
 * letter case; the directory argument is not consulted.
 */
package com.tormelor.android.imagereduce.app;

import com.tormelor.android.imagereduce.util.FileUtils;

import java.io.File;
import java.io.FilenameFilter;

class ImageFileFilter implements FilenameFilter
{
	final SettingActivity activity;
	
	ImageFileFilter(SettingActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public boolean accept(File dir, String filename)
	{
		final String ext = FileUtils.getExtension(filename);
		return ext.equalsIgnoreCase(".jpg") ||
			ext.equalsIgnoreCase(".jpeg");
	}
}
