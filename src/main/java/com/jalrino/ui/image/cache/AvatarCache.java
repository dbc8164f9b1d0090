package com.jalrino.ui.image.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.bridavik.helper.BridavikPreferences;

import java.io.File;

/**
 * The accounts' and users' avatar files, kept in the cache folder, with those decoded lately held in
 * memory.
 */
public class AvatarCache {

	private static final int MAX_IN_MEMORY = 64;

	private final File dir;
	private final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>(MAX_IN_MEMORY);

	public AvatarCache(Context context, BridavikPreferences prefs) {
		dir = new File(context.getCacheDir(), "avatars");
	}

	/** Decodes the stored avatars into memory, so the first screens show them at once. */
	public void warmUp() {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (int i = 0; i < files.length && i < MAX_IN_MEMORY; i++) {
			Bitmap bitmap = BitmapFactory.decodeFile(files[i].getPath());
			if (bitmap != null) {
				memory.put(files[i].getName(), bitmap);
			}
		}
	}

	/** Forgets every avatar, in memory and on disk. */
	public void clear() {
		memory.evictAll();
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}
}
