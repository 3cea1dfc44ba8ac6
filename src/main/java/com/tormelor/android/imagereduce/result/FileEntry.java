/*
 * Wraps a directory File for FileListAdapter. The parent flag changes only the row text, and
 * getFile still returns the real folder.
 */
package com.tormelor.android.imagereduce.result;

import java.io.File;

/**
 * One row of the directory list. The row text is the folder's name, or ".." for the parent.
 */
public class FileEntry {
	private final File file;
	private final boolean isParent;

	public FileEntry(File file, boolean isParent) {
		this.file = file;
		this.isParent = isParent;
	}

	public File getFile() {
		return file;
	}

	@Override
	public String toString() {
		return isParent ? ".." : file.getName();
	}
}
