/*
 * Holds one MediaStore image's id, URI, file path, size, rotation and timestamp, plus an optional
 * label and note. The shorter constructors delegate to the full one, filling zeros and nulls. Only
 * width and height have setters, so a loader can fill them in once the file has been read.
 */
package com.tormelor.android.imagereduce.result;

import android.net.Uri;

public class MediaImageInfo {
	private long mediaId; // MediaStoreの_ID。
	private Uri uri;
	private String path;
	private int width;
	private int height;
	private int rotation;
	private String label;
	private String note;
	private long timestamp;

	public MediaImageInfo() {
		this(0, null, null, 0, 0, 0, 0L);
	}

	public MediaImageInfo(
			long mediaId, Uri uri, String path, 
			int width, int height, int rotation, 
			long timestamp) {
		this(mediaId, uri, path, width, height, rotation,
				null, null, timestamp);
	}

	public MediaImageInfo(
			long mediaId, Uri uri, String path,
			int width, int height, int rotation,
			String label, String note,
			long timestamp) {
		this.mediaId = mediaId;
		this.uri = uri;
		this.path = path;
		this.width = width;
		this.height = height;
		this.rotation = rotation;
		this.label = label;
		this.note = note;
		this.timestamp = timestamp;
	}

	public long getMediaId() {
		return mediaId;
	}

	public void setWidth(int newWidth) {
		this.width = newWidth;
	}

	public String getHexId() {
		// ThumbnailLoadTask uses this hex form of the media id as its cache key; an id of 255
		// gives "ff".
		return Long.toHexString(mediaId);
	}

	public void setHeight(int newHeight) {
		this.height = newHeight;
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

	public int getRotation() {
		return rotation;
	}

	public long getTimestamp() {
		return timestamp;
	}
}
