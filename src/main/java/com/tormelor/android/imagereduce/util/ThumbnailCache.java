/*
 * Two-level store for thumbnail bitmaps keyed by string. The first level is a BitmapCache in
 * memory; it may be null, which turns the memory methods into no-ops. The second is a DiskCache in
 * a folder of the given name under the app's cache directory. Disk entries are JPEG bytes plus a
 * timestamp, and DiskCache.get receives the timestamp again on lookup.
 */
package com.tormelor.android.imagereduce.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Every method is synchronized on this instance, so memory and disk operations never interleave
 * through one cache object.
 */
public class ThumbnailCache {
	private BitmapCache memoryCache;
	private DiskCache diskCache;
	private int jpegQuality;
	/**
	 * The side in pixels of the square thumbnails. Passed to DiskCache as its version (192) at
	 * construction, so entries of another size are dropped.
	 */
	private float thumbnailSize = 192f;

	public ThumbnailCache(Context context, BitmapCache mem, String cacheName) {
		this(context, mem, cacheName,
			16 * 1024 * 1024, 	// memoryCacheSize
			64 * 1024 * 1024,	// diskCacheSize
			80);
	}

	public ThumbnailCache(Context context, BitmapCache mem, String cacheName, int memSize, int diskSize, int quality) {
		memoryCache = mem;
		File cacheDirectory = new File(context.getCacheDir(), cacheName);
		diskCache = new DiskCache(cacheDirectory, diskSize, (int) thumbnailSize);
		jpegQuality = quality;
	}

	/**
	 * Returns null both when there is no memory cache and on a miss.
	 */
	public synchronized Bitmap getMemoryBitmap(final String cacheKey) {
		Bitmap b;
		if (memoryCache != null) {
			b = memoryCache.getBitmap(cacheKey);
			if (b != null) {
				return b;
			}
		}
		return null;
	}

	/**
	 * Returns null when DiskCache.get has no entry for the key and timestamp, or when the bytes do
	 * not decode. Otherwise it returns a new RGB_565 bitmap.
	 */
	public synchronized Bitmap getDiskBitmap(final String cacheKey, final long timestamp) {
		ImageInfo i = diskCache.get(cacheKey, timestamp);
		if (i != null) {
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
			    // RGB_565 takes 2 bytes per pixel instead of 4; the JPEG data written by
			    // putDiskBitmap holds no alpha anyway.
			    options.inPreferredConfig = Bitmap.Config.RGB_565;
				// Undecodable data returns null or throws; either way the caller gets null.
				Bitmap b = BitmapFactory.decodeByteArray(i.data, 0, i.data.length, options);
				if (b != null) return b;
			} catch (Exception ex) {
			}
		}
		return null;
	}

	public synchronized void clearMemory() {
		// Leaves disk entries alone; clearDisk is what empties those.
		if (memoryCache != null) memoryCache.clear();
	}

	public synchronized void putDiskBitmap(final String cacheKey, final long timestamp, final Bitmap bitmap) {
		final ImageInfo i = new ImageInfo();
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		// Entries are JPEG at jpegQuality (80 by default), so transparency and some detail are
		// lost on disk.
		bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, bs);
		i.data = bs.toByteArray();
		i.timestamp = timestamp;
		// The JPEG bytes and the timestamp travel together in one ImageInfo handed to DiskCache
		// under the key.
		diskCache.put(cacheKey, i);
	}

	public synchronized void putMemoryBitmap(final String cacheKey, final Bitmap bitmap) {
		if (memoryCache != null) memoryCache.putBitmap(cacheKey, bitmap);
	}

	public synchronized void clearDisk() {
		diskCache.clear();
	}

	public synchronized float getThumbnailSize() {
		return thumbnailSize;
	}

	/**
	 * Synchronized like the rest, so a lookup on another thread waits until this call returns.
	 */
	public synchronized void flushDisk() {
		diskCache.ensureInitialized();
	}

	public synchronized void closeDisk() {
		diskCache.initialize();
	}
}
