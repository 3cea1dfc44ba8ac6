/*
 * Robolectric tests for the caches. They cover DiskCache in a temporary folder, with entry expiry
 * by timestamp, least-recently-used eviction and a version check on reopening. They also cover
 * BitmapCache eviction by bitmap byte count. Each DiskCache is initialized with initialize or
 * ensureInitialized before use.
 */
package com.tormelor.android.imagereduce.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Builds an entry of the given size whose first byte is that size cast to byte, stamped with
     * the given timestamp.
     */
    private static ImageInfo info(int length, long timestamp) {
        ImageInfo info = new ImageInfo();
        info.data = new byte[length];
        info.data[0] = (byte) length;
        info.timestamp = timestamp;
        return info;
    }

    @Test
    public void diskEntryLivesUntilItsTimestampAndIsThenDropped() throws Exception {
        DiskCache cache = new DiskCache(folder.newFolder(), 1000, 1);
        cache.initialize();
        cache.put("key", info(10, 100));

        // get returns the entry while its timestamp, 100, is not below the given time; at 101 it
        // returns null and deletes the file, so a later get at 100 misses too.
        assertArrayEquals(info(10, 100).data, cache.get("key", 100).data);
        assertNull(cache.get("key", 101));
        assertFalse(cache.getFile("key").exists());
        assertNull(cache.get("key", 100));
    }

    @Test
    public void diskCacheEvictsTheLeastRecentlyUsedWhenFull() throws Exception {
        DiskCache cache = new DiskCache(folder.newFolder(), 1000, 1);
        cache.initialize();
        cache.put("a", info(400, 100));
        cache.put("b", info(400, 100));
        // Reading a leaves b as the least recently used entry.
        cache.get("a", 0);

        // Three 400-byte entries make 1200, above the 1000 limit, so b is evicted.
        cache.put("c", info(400, 100));

        assertNotNull(cache.get("a", 0));
        assertNull(cache.get("b", 0));
        assertNotNull(cache.get("c", 0));
    }

    @Test
    public void diskCacheKeepsEntriesOfItsVersionAcrossRestartsAndDeletesOthers() throws Exception {
        File dir = folder.newFolder();
        DiskCache first = new DiskCache(dir, 1000, 1);
        first.initialize();
        first.put("key", info(10, 100));

        DiskCache again = new DiskCache(dir, 1000, 1);
        // A second cache with the same folder and version reads the entry written by the first.
        again.ensureInitialized();
        assertEquals(10, again.get("key", 0).data.length);

        // A cache opened with version 2 on the same folder finds nothing and deletes the version 1
        // files.
        DiskCache other = new DiskCache(dir, 1000, 2);
        other.ensureInitialized();
        assertNull(other.get("key", 0));
        assertEquals(0, dir.list().length);
    }

    @Test
    public void memoryCacheEvictsByBitmapBytes() {
        Bitmap first = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        // Room for exactly two 10x10 ARGB bitmaps; reading 1 leaves 2 as the one evicted when 3
        // arrives.
        BitmapCache cache = new BitmapCache(2 * first.getByteCount());
        cache.putBitmap("1", first);
        cache.putBitmap("2", Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        assertNotNull(cache.getBitmap("1"));

        cache.putBitmap("3", Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));

        assertNotNull(cache.getBitmap("1"));
        assertNull(cache.getBitmap("2"));
    }
}
