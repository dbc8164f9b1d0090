/*
 * Stand-in for the small file-helper library (package util) the app calls for a file's size and last change; it reads
 * the file system.
 */
package util;

import java.io.File;

/**
 * A file's size and last change, read from the file system.
 */
public final class FileUtils {

	private FileUtils() {
	}

	public static long length(File file) {
		return file.length();
	}

	public static long lastModified(File file) {
		return file.lastModified();
	}
}
