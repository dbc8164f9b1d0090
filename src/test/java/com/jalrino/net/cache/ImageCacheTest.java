/*
 * Builds an ImageCache from a DiskCacheConfig named for each test and checks both eviction rules
 * directly on it. The memory test reads a bitmap back to change the recency order before adding a
 * third one. The disk test writes files with fixed sizes and timestamps, then calls flush.
 */
package com.jalrino.net.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** The image cache's eviction: least recently used bitmaps by size in memory, oldest files on disk. */
@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {

	@Test
	public void memoryKeepsTheRecentlyUsedBitmapsWithinItsSize() {
		DiskCacheConfig config = new DiskCacheConfig(RuntimeEnvironment.getApplication(), "evictionTest");
		// A 100 KB limit is 102,400 bytes. Each 100x100 ARGB_8888 bitmap takes 40,000 bytes, so
		// two fit (80,000) and a third (120,000) forces one out.
		config.memCacheSizeKb = 100;
		ImageCache cache = new ImageCache(config);
		Bitmap a = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888); // 39 KB each
		Bitmap b = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		Bitmap c = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		cache.addBitmapToMemCache("a", a);
		cache.addBitmapToMemCache("b", b);
		assertEquals(a, cache.getBitmapFromMemCache("a")); // a is now the most recently used
		cache.addBitmapToMemCache("c", c);

		assertEquals(a, cache.getBitmapFromMemCache("a"));
		// Reading "a" left "b" as the least recently used entry when "c" arrived.
		assertNull(cache.getBitmapFromMemCache("b"));
		assertEquals(c, cache.getBitmapFromMemCache("c"));
		cache.clearMemoryCache();
		assertNull(cache.getBitmapFromMemCache("a"));
	}

	@Test
	public void flushDeletesTheOldestFilesBeyondTheDiskSize() throws IOException {
		DiskCacheConfig config = new DiskCacheConfig(RuntimeEnvironment.getApplication(), "flushTest");
		// The limit is 2,048 bytes. Three 800-byte files make 2,400, and removing the oldest
		// leaves 1,600, so exactly one file has to go.
		config.diskCacheSizeKb = 2;
		ImageCache cache = new ImageCache(config);
		// Timestamps 30, 20 and 10 seconds back fix the age order no matter how quickly the files
		// are written.
		long now = System.currentTimeMillis();
		File oldest = write(cache.getDiskCacheFile("https://pbs.twimg.com/media/1.jpg"), now - 30000);
		File middle = write(cache.getDiskCacheFile("https://pbs.twimg.com/media/2.jpg"), now - 20000);
		File newest = write(cache.getDiskCacheFile("https://pbs.twimg.com/media/3.jpg"), now - 10000);

		cache.flush();

		assertFalse(oldest.exists());
		assertTrue(middle.exists());
		assertTrue(newest.exists());
		assertNotNull(cache.getDiskCacheFile("https://pbs.twimg.com/media/2.jpg"));
	}

	/**
	 * Writes 800 zero bytes to the file, creating its parent directory first so the stream can
	 * open it.
	 */
	private static File write(File file, long modified) throws IOException {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[800]);
		}
		// Sets the timestamp after the stream closes, because writing would otherwise overwrite
		// the time with the current one.
		file.setLastModified(modified);
		return file;
	}
}
