/*
 * ArrayAdapter starting with an empty list. Each row shows FileEntry.toString, which is a folder's
 * name or "..".
 */
package com.tormelor.android.imagereduce.result;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Rows of the directory dialog; layout is a one-line layout with android.R.id.text1.
 */
public class FileListAdapter extends ArrayAdapter<FileEntry> {

	public FileListAdapter(Context context, int layout) {
		super(context, layout, new ArrayList<FileEntry>());
	}
}
