package com.jalrino.net.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.solronex.helper.util.SimpleMD5;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Decoded images in memory, sized in kilobytes, over a folder of their files.
 */
public class ImageCache {

	private final DiskCacheConfig config;
	private final LruCache<String, Bitmap> memoryCache;

	public ImageCache(DiskCacheConfig config) {
		this.config = config;
		this.memoryCache = new LruCache<String, Bitmap>(config.memCacheSizeKb) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return Math.max(1, bitmap.getByteCount() / 1024);
			}
		};
		config.diskCacheDir.mkdirs();
	}

	/** The bitmap kept in memory under key, or null. */
	public Bitmap getBitmapFromMemCache(String key) {
		return key == null ? null : memoryCache.get(key);
	}

	/** Keeps the bitmap in memory under key; the least recently used ones go when it is full. */
	public void addBitmapToMemCache(String key, Bitmap bitmap) {
		if (key != null && bitmap != null) {
			memoryCache.put(key, bitmap);
		}
	}

	/** The file that holds (or will hold) the downloaded data for key. */
	public File getDiskCacheFile(String key) {
		return new File(config.diskCacheDir, SimpleMD5.MD5(key));
	}

	/** Empties the memory cache only; the files stay. */
	public void clearMemoryCache() {
		memoryCache.evictAll();
	}

	/**
	 * Brings the folder back under its size: the files used longest ago are deleted first.
	 */
	public void flush() {
		File[] files = config.diskCacheDir.listFiles();
		if (files == null) {
			return;
		}
		long total = 0;
		for (File file : files) {
			total += file.length();
		}
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.compare(a.lastModified(), b.lastModified());
			}
		});
		long limit = config.diskCacheSizeKb * 1024L;
		for (int i = 0; i < files.length && total > limit; i++) {
			long length = files[i].length();
			if (files[i].delete()) {
				total -= length;
			}
		}
	}

	/** Empties the memory cache and deletes the cached files. */
	public void clearCache() {
		memoryCache.evictAll();
		File[] files = config.diskCacheDir.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}
}
