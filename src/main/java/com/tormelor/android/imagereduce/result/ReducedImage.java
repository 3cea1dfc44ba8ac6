/*
 * Immutable pair returned for each output file, holding the file's path and the orientation code
 * written into it.
 */
package com.tormelor.android.imagereduce.result;

/**
 * One written file and the EXIF orientation it was written with.
 */
public class ReducedImage {
	private final String path;
	private final int orientation;

	public ReducedImage(String path, int orientation) {
		this.path = path;
		this.orientation = orientation;
	}

	public String getPath() {
		return path;
	}

	/**
	 * The orientation code, as PresetStore.insertImage takes it.
	 */
	public int getOrientation() {
		return orientation;
	}
}
