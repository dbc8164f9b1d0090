/*
 * Stand-in for the small file-helper library (package util) the app calls for a file's size; it reads
 * the file system.
 */
package util;

import java.io.File;

/**
 * File sizes.
 */
public final class FileSizeHelper {

	private FileSizeHelper() {
	}

	/** The file's length in bytes; 0 when it is missing. */
	public static long getFileSize(File file) {
		return file == null ? 0 : file.length();
	}
}
