/*
 * Detects repeated files from the same folder under an XPERIA/TIMESHIFT directory, remembering
 * folder names until reset.
 */
package com.tormelor.android.imagereduce.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TimeshiftFolderFilter {

	private List<String> folders;

	public TimeshiftFolderFilter() {
		reset();
	}

	public void reset() {
		folders = new ArrayList<String>();
	}

	public boolean markSeenFolder(String path) {
		try {
		File f = (new File(path)).getParentFile();
		File tsf = f.getParentFile();
		File tso = tsf.getParentFile();
		if (!tsf.getName().equalsIgnoreCase("TIMESHIFT")
			|| !tso.getName().equalsIgnoreCase("XPERIA")) {
			return false;
		}

		String fi = f.getName();
		int i = folders.indexOf(fi);
		if (i >= 0) {
			return true;
		}
		folders.add(fi);
		return false;
		} catch (Exception ex) {
			return false;
		}
	}
}
