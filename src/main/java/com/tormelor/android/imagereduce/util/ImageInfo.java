/*
 * Plain data holder: raw image bytes, an integer code and a long timestamp.
 */
package com.tormelor.android.imagereduce.util;

public class ImageInfo {

	public byte[] data;
	public int code;
	public long timestamp;

}
