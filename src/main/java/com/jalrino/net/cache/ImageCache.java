package com.jalrino.net.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

import java.io.File;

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
