/*
 * Sizes entries by Bitmap.getByteCount, so eviction follows total pixel memory rather than the
 * number of entries. It keeps a reference back to the BitmapCache that owns it.
 */
package com.tormelor.android.imagereduce.util;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * The memory store behind a BitmapCache. maxSize and each entry are counted in bytes, so a
 * 96x96 ARGB_8888 thumbnail takes 36,864 of it.
 */
class BitmapLruCache extends LruCache<String, Bitmap> {

	final BitmapCache owner;

	BitmapLruCache(BitmapCache owner, int maxSize) {
		super(maxSize);
		this.owner = owner;
	}

	@Override
	protected int sizeOf(String key, Bitmap bitmap) {
		return bitmap.getByteCount();
	}
}
