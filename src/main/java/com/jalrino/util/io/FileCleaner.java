package com.jalrino.util.io;

import java.io.File;

/**
 * Removes old files from a cache folder.
 */
public final class FileCleaner {

	private FileCleaner() {
	}

	/**
	 * Deletes the files directly in the folder that were last changed before the cutoff (ms); folders
	 * inside it are left alone. A missing folder deletes nothing.
	 */
	public static void deleteOldFiles(File folder, long cutoff) {
		File[] files = folder.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isFile() && file.lastModified() < cutoff) {
				file.delete();
			}
		}
	}
}
