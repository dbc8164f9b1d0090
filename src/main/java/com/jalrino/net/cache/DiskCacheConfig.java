package com.jalrino.net.cache;

import android.content.Context;

import java.io.File;

/**
 * Where an ImageCache keeps its files, and how much memory it may hold.
 */
public class DiskCacheConfig {

	final File diskCacheDir;
	int memCacheSizeKb = 1024;
	/** The most the folder may hold; ImageCache.flush() deletes the oldest files beyond it. */
	int diskCacheSizeKb = 10 * 1024;

	public DiskCacheConfig(Context context, String name) {
		diskCacheDir = new File(context.getCacheDir(), name);
	}

	/**
	 * Lets the memory cache take this share (0.05 to 0.8) of the memory the app may use.
	 */
	public void setMemCacheSizePercent(Context context, float percent) {
		if (percent < 0.05f || percent > 0.8f) {
			throw new IllegalArgumentException("percent must be between 0.05 and 0.8");
		}
		memCacheSizeKb = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
	}
}
