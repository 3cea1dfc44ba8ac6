/*
 * Wraps an LruCache keyed by strings that stores and returns Bitmaps; clear evicts every entry.
 */
package com.tormelor.android.imagereduce.util;

import android.graphics.Bitmap;
import android.util.LruCache;

public class BitmapCache {

	private LruCache cache;

	public BitmapCache(int maxSize) {
		// maxSize is handed to the BitmapLruCache constructor together with this cache.
		this.cache = new BitmapLruCache(this, maxSize);
	}

	public Bitmap getBitmap(String key) {
		return (Bitmap)this.cache.get(key);
	}

	public void clear() {
		this.cache.evictAll();
	}

	public void putBitmap(String key, Bitmap bitmap) {
		this.cache.put(key, bitmap);
	}
}
