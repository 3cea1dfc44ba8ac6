/*
 * Immutable value holding one picture's content Uri, file path, pixel size, byte size and stored
 * location text, filled by ImagePagerAdapter.getImage from a MediaStore row.
 */
package com.tormelor.android.imagereduce.data;

import android.net.Uri;

/**
 * One picture of the viewer as the media store describes it. Latitude and longitude are the
 * store's text, null or empty when the picture has no location.
 */
public class ImageItem {
	private final Uri uri;
	private final String path;
	private final int width;
	private final int height;
	private final long fileSize;
	private final String latitude;
	private final String longitude;

	public ImageItem(Uri uri, String path, int width, int height, long fileSize,
			String latitude, String longitude) {
		this.uri = uri;
		this.path = path;
		this.width = width;
		this.height = height;
		this.fileSize = fileSize;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public Uri getUri() {
		return uri;
	}

	public String getPath() {
		return path;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public long getFileSize() {
		return fileSize;
	}

	public String getLatitude() {
		return latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	/**
	 * True only when both coordinates are non-null and non-empty, so a latitude with an empty
	 * longitude counts as no location.
	 */
	public boolean hasLocation() {
		return latitude != null && longitude != null && !latitude.isEmpty() && !longitude.isEmpty();
	}
}
